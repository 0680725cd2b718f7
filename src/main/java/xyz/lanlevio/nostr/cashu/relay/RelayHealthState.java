package xyz.lanlevio.nostr.cashu.relay;

/**
 * High level classification describing the observed health state of a relay.
 *
 * <p>The state is derived from handshake/ack timings and failures.</p>
 */
public enum RelayHealthState {

    /** Relay is responding within configured thresholds. */
    HEALTHY,

    /** Relay is responding slowly or has been failing for a while. */
    DEGRADED,

    /** Relay should be treated as unavailable. */
    UNAVAILABLE
}
