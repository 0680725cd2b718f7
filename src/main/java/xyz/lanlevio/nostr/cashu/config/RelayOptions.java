/*
 * Describes one relay endpoint: its URI, optional write and read secrets, an optional executor,
 * and backoff, timing and metrics policies. Instances are immutable and made through the Lombok
 * builder, whose build() ends in the private constructor that fills any null policy field with a
 * default. merge layers one instance over another, and fromConfig lifts a bare RelayConfig into
 * full options by relying on those defaults.
 */
package xyz.lanlevio.nostr.cashu.config;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import xyz.lanlevio.nostr.cashu.relay.RelayBackoff;
import xyz.lanlevio.nostr.cashu.relay.RelayMetrics;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;

/**
 * Relay-level configuration describing transport endpoints, authentication secrets, and policies.
 */
@Value
@Builder(toBuilder = true)
public class RelayOptions {

    /**
     * Fallbacks used by the constructor when the builder leaves handshakeTimeout,
     * degradedGracePeriod or unavailableGracePeriod null: 3, 10 and 2 seconds.
     */
    private static final Duration DEFAULT_HANDSHAKE_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration DEFAULT_DEGRADED_GRACE = Duration.ofSeconds(10);
    private static final Duration DEFAULT_UNAVAILABLE_GRACE = Duration.ofSeconds(2);

    @NonNull
    String uri;

    /**
     * Optional relay authentication secret dedicated to write operations.
     */
    String writeAuthSecret;

    /**
     * Optional relay authentication secret dedicated to read operations.
     */
    String readAuthSecret;

    /**
     * Unlike the other non-secret fields, executor has no default and stays null when unset.
     */
    AsyncExecutor executor;

    @NonNull
    RelayBackoff backoff;

    @NonNull
    Duration handshakeTimeout;

    @NonNull
    Duration degradedGracePeriod;

    @NonNull
    Duration unavailableGracePeriod;

    @NonNull
    RelayMetrics metrics;

    private RelayOptions(@NonNull String uri,
                         String writeAuthSecret,
                         String readAuthSecret,
                         AsyncExecutor executor,
                         RelayBackoff backoff,
                         Duration handshakeTimeout,
                         Duration degradedGracePeriod,
                         Duration unavailableGracePeriod,
                         RelayMetrics metrics) {
        this.uri = Objects.requireNonNull(uri, "uri");
        this.writeAuthSecret = writeAuthSecret;
        this.readAuthSecret = readAuthSecret;
        this.executor = executor;
        // Null policy arguments are replaced here, so after construction backoff, the three
        // durations and metrics are never null, even when a builder skipped them.
        this.backoff = backoff != null ? backoff : RelayBackoff.defaults();
        this.handshakeTimeout = handshakeTimeout != null ? handshakeTimeout : DEFAULT_HANDSHAKE_TIMEOUT;
        this.degradedGracePeriod = degradedGracePeriod != null ? degradedGracePeriod : DEFAULT_DEGRADED_GRACE;
        this.unavailableGracePeriod = unavailableGracePeriod != null ? unavailableGracePeriod : DEFAULT_UNAVAILABLE_GRACE;
        // Each instance built without metrics gets its own new RelayMetrics rather than a shared
        // one.
        this.metrics = metrics != null ? metrics : new RelayMetrics();
    }

    /**
     * @return optional write secret when present and non-blank
     */
    public Optional<String> writeSecret() {
        // An empty or whitespace-only secret is treated the same as no secret.
        return Optional.ofNullable(writeAuthSecret).filter(secret -> !secret.isBlank());
    }

    /**
     * @return optional read secret when present and non-blank
     */
    public Optional<String> readSecret() {
        return Optional.ofNullable(readAuthSecret).filter(secret -> !secret.isBlank());
    }

    /**
     * Merges this instance with the provided override, with override values taking precedence.
     *
     * @param override configuration layer
     * @return merged configuration
     */
    public RelayOptions merge(RelayOptions override) {
        if (override == null) {
            return this;
        }
        // Equality is the value-based equals from @Value over all fields, so merging an equal
        // layer returns this unchanged.
        if (Objects.equals(this, override)) {
            return this;
        }
        // Since uri and every defaulted policy field are never null on a built instance, the
        // override's values always win for them; only the two secrets and executor actually fall
        // back to this instance when the override leaves them null. Blank override secrets are not
        // null and so still replace this instance's.
        return RelayOptions.builder()
                .uri(override.uri != null ? override.uri : this.uri)
                .writeAuthSecret(override.writeAuthSecret != null ? override.writeAuthSecret : this.writeAuthSecret)
                .readAuthSecret(override.readAuthSecret != null ? override.readAuthSecret : this.readAuthSecret)
                .executor(override.executor != null ? override.executor : this.executor)
                .backoff(override.backoff != null ? override.backoff : this.backoff)
                .handshakeTimeout(override.handshakeTimeout != null ? override.handshakeTimeout : this.handshakeTimeout)
                .degradedGracePeriod(override.degradedGracePeriod != null ? override.degradedGracePeriod : this.degradedGracePeriod)
                .unavailableGracePeriod(override.unavailableGracePeriod != null ? override.unavailableGracePeriod : this.unavailableGracePeriod)
                .metrics(override.metrics != null ? override.metrics : this.metrics)
                .build();
    }

    /**
     * Converts a simple relay configuration into rich relay options.
     *
     * @param config base relay configuration
     * @return relay options populated with defaults
     */
    public static RelayOptions fromConfig(RelayConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        // Only the URI and secrets are copied; backoff, timeouts, grace periods and metrics come
        // from the constructor defaults, and executor stays null.
        return RelayOptions.builder()
                .uri(config.getUri())
                .writeAuthSecret(config.getWriteAuthSecret())
                .readAuthSecret(config.getReadAuthSecret())
                .build();
    }
}
