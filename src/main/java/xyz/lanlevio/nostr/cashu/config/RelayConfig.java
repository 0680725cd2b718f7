package xyz.lanlevio.nostr.cashu.config;

import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Configuration for a single Cashu relay.
 */
@Value
@Builder
public class RelayConfig {

    /**
     * Relay URI.
     */
    @NonNull
    String uri;

    /**
     * Optional relay authentication secret for write operations.
     */
    String writeAuthSecret;

    /**
     * Optional relay authentication secret for read operations.
     */
    String readAuthSecret;

    /**
     * Convenience constructor requiring only the relay URI.
     *
     * @param uri relay URI
     * @return relay configuration with no secret
     */
    public static RelayConfig of(@NonNull String uri) {
        return builder().uri(uri).build();
    }

    /**
     * @return an {@link Optional} containing the write secret when available (non-blank)
     */
    public Optional<String> writeSecret() {
        // A blank secret is kept as given but reported as absent here.
        return Optional.ofNullable(writeAuthSecret).filter(secret -> !secret.isBlank());
    }

    /**
     * @return an {@link Optional} containing the read secret when available (non-blank)
     */
    public Optional<String> readSecret() {
        return Optional.ofNullable(readAuthSecret).filter(secret -> !secret.isBlank());
    }

    /**
     * Merges this config with the provided override, giving precedence to the override values.
     *
     * @param override config with potential overrides
     * @return merged configuration
     */
    public RelayConfig merge(RelayConfig override) {
        // A null override leaves this config unchanged.
        if (override == null) {
            return this;
        }
        // An override equal to this config returns the same instance instead of building a copy.
        if (Objects.equals(this, override)) {
            return this;
        }
        // Null override fields keep this config's values, so a merge cannot clear a secret. A
        // blank override secret still replaces a set one, and writeSecret() then reports it
        // absent.
        return builder()
                .uri(override.uri != null ? override.uri : this.uri)
                .writeAuthSecret(override.writeAuthSecret != null ? override.writeAuthSecret : this.writeAuthSecret)
                .readAuthSecret(override.readAuthSecret != null ? override.readAuthSecret : this.readAuthSecret)
                .build();
    }
}
