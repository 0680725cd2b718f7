/*
 * Collects per-alias relay settings, fallback authentication secrets and executor settings into an
 * immutable snapshot built through a Builder. The builder gathers relays keyed by alias and merges
 * repeated aliases, and build() copies its maps so later builder calls cannot change the snapshot.
 * The accessors then derive views from the relay map (URIs, effective write secrets and metrics),
 * each as a fresh unmodifiable map in insertion order.
 */
package xyz.lanlevio.nostr.cashu.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;

import xyz.lanlevio.nostr.cashu.relay.RelayMetrics;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;

/**
 * Aggregated configuration for Nostr Cashu interactions.
 */
@Getter
public final class NostrCashuOptions {

    private final Map<String, RelayOptions> relays;
    private final Map<String, String> authSecrets;
    private final ExecutorOptions executorOptions;
    private final AsyncExecutor executor;

    private NostrCashuOptions(Builder builder) {
        // Copied into new LinkedHashMaps before wrapping, so alias order is kept and a builder
        // reused after build() does not leak changes into this instance.
        this.relays = Collections.unmodifiableMap(new LinkedHashMap<>(builder.relays));
        this.authSecrets = Collections.unmodifiableMap(new LinkedHashMap<>(builder.authSecrets));
        this.executorOptions = builder.executorOptions != null
                ? builder.executorOptions
                : ExecutorOptions.defaults();
        // Must come after executorOptions is assigned: the default DefaultAsyncExecutor is built
        // from this instance's resolved options, while an explicitly supplied executor ignores
        // them.
        this.executor = builder.executor != null
                ? builder.executor
                : new DefaultAsyncExecutor(this.executorOptions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static NostrCashuOptions defaults() {
        return builder().build();
    }

    /**
     * @param alias the relay alias
     * @return the configured {@link RelayOptions} for the alias if present
     */
    public Optional<RelayOptions> relay(@NonNull String alias) {
        return Optional.ofNullable(relays.get(alias));
    }

    /**
     * @return map of relay URIs keyed by alias
     */
    public Map<String, String> relayUris() {
        Map<String, String> result = new LinkedHashMap<>();
        relays.forEach((alias, config) -> result.put(alias, config.getUri()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return map of relay authentication secrets keyed by alias (write scope preferred, then alias-level)
     */
    public Map<String, String> relaySecrets() {
        Map<String, String> result = new LinkedHashMap<>();
        // Relay-level write secrets go in first, and putIfAbsent then adds authSecrets only for
        // aliases still missing; e.g. relay a with write secret X plus authSecrets {a: Y, b: Z}
        // yields {a: X, b: Z}. Read secrets are never included, and blank write secrets count as
        // absent.
        relays.forEach((alias, config) -> config.writeSecret().ifPresent(secret -> result.put(alias, secret)));
        authSecrets.forEach(result::putIfAbsent);
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return map of relay options keyed by alias
     */
    public Map<String, RelayOptions> getRelayOptions() {
        // Returns the same unmodifiable map held in relays, not a copy.
        return relays;
    }

    /**
     * @return map of relay metrics keyed by alias
     */
    public Map<String, RelayMetrics> relayMetrics() {
        Map<String, RelayMetrics> metrics = new LinkedHashMap<>();
        // The values are the RelayMetrics objects held by each RelayOptions, not copies.
        relays.forEach((alias, options) -> metrics.put(alias, options.getMetrics()));
        return Collections.unmodifiableMap(metrics);
    }

    public static final class Builder {
        private final Map<String, RelayOptions> relays = new LinkedHashMap<>();
        private final Map<String, String> authSecrets = new LinkedHashMap<>();
        private ExecutorOptions executorOptions;
        private AsyncExecutor executor;

        public Builder relay(@NonNull String alias, @NonNull RelayOptions options) {
            // A repeated alias is combined with RelayOptions.merge, with the new options acting as
            // the override of the stored ones, so later calls win field by field.
            relays.merge(alias, options, RelayOptions::merge);
            return this;
        }

        public Builder relay(@NonNull String alias, @NonNull RelayConfig config) {
            return relay(alias, RelayOptions.fromConfig(config));
        }

        public Builder relays(@NonNull Map<String, RelayOptions> entries) {
            entries.forEach(this::relay);
            return this;
        }

        public Builder relaysFromConfig(@NonNull Map<String, RelayConfig> entries) {
            entries.forEach((alias, config) -> relay(alias, RelayOptions.fromConfig(config)));
            return this;
        }

        public Builder authSecret(@NonNull String alias, @NonNull String secret) {
            authSecrets.put(alias, secret);
            return this;
        }

        public Builder authSecrets(@NonNull Map<String, String> secrets) {
            authSecrets.putAll(secrets);
            return this;
        }

        public Builder executorOptions(@NonNull ExecutorOptions options) {
            this.executorOptions = options;
            return this;
        }

        public Builder executor(@NonNull AsyncExecutor executor) {
            this.executor = executor;
            return this;
        }

        public NostrCashuOptions build() {
            relays.entrySet().removeIf(entry -> Objects.isNull(entry.getValue()));
            return new NostrCashuOptions(this);
        }
    }
}
