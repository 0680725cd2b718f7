package xyz.lanlevio.nostr.cashu;

import standin.mint.MintServer;
import standin.relay.RelayServer;

import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.config.RelayConfig;

/**
 * The stand-in mint and relay, started once in-process on 127.0.0.1 for every test.
 */
public final class StandIns {

    public static final String MINT_URL = MintServer.start(0).getUrl();
    public static final String RELAY_URL = RelayServer.start(0).getUrl();

    private StandIns() {
    }

    /** Options naming the stand-in relay under the alias "local". */
    public static NostrCashuOptions options() {
        return NostrCashuOptions.builder().relay("local", RelayConfig.of(RELAY_URL)).build();
    }
}
