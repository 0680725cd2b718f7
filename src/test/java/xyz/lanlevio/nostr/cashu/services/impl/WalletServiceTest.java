/*
 * Checks how wallet state is written to and read back from Nostr relays. One test publishes a
 * wallet event through WalletService, adds a second one through WalletUtil.createWalletEvent, and
 * reads the first back field by field. The other adds tokens under changing relay settings and
 * counts which relays received the token events. Both use a random identity and the shared
 * options, whose relayUris map is the configured relay set.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.List;
import java.util.Map;

import nostr.base.Relay;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuWallet;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import standin.relay.RelayServer;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.config.RelayConfig;
import xyz.lanlevio.nostr.cashu.config.RelayOptions;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;

class WalletServiceTest {

    private final Identity identity = Identity.generateRandomIdentity();
    private final NostrCashuOptions options = StandIns.options();

    @Test
    void walletEventIsPublishedAndReadBack() {
        CashuWallet wallet = new CashuWallet();
        wallet.setName("savings");
        wallet.setDescription("for a rainy day");
        // A fixed private key, so the value read back can be compared exactly.
        wallet.setPrivateKey("8f14a99f76d606925bf767b8779fd67160f7cb7d645150fbe7a1b8e4c0a66a30");
        wallet.getMints().add(new CashuMint(StandIns.MINT_URL));
        wallet.addRelay("sat", new Relay(StandIns.RELAY_URL));
        WalletService<Secret> walletService = new WalletService<>(wallet, StandIns.MINT_URL, "sat", identity, options);

        // Two wallet events are written for the same author, so two are fetched; the test expects
        // index 0 to be the one carrying these fields.
        walletService.publishWalletEvent(identity);
        WalletUtil.createWalletEvent(walletService.getNostrEventService());

        List<GenericEvent> events = walletService.getNostrEventService().fetchWalletEvents(List.of(identity.getPublicKey()));
        assertEquals(2, events.size());
        CashuWallet read = WalletUtil.extractWallet(events.get(0), identity);
        assertEquals(wallet.getId(), read.getId());
        assertEquals("savings", read.getName());
        assertEquals("for a rainy day", read.getDescription());
        assertEquals(wallet.getPrivateKey(), read.getPrivateKey());
        assertEquals(wallet.getMints(), read.getMints());
        assertEquals(wallet.getRelays("sat"), read.getRelays("sat"));
        // A relay list metadata event is not a wallet event, so extracting a wallet from it must
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> WalletUtil.extractWallet(walletService.getNostrEventService().createRelayListMetadataEvent(Map.of()), identity));
    }

    @Test
    void tokensGoToGivenRelaysFirstThenTheWalletsThenTheConfiguredOnes() {
        // A second relay, separate from the configured one, is stopped in finally so that a
        // failing assertion does not leave it running.
        RelayServer walletRelay = RelayServer.start(0);
        try {
            CashuWallet wallet = new CashuWallet();
            WalletUtil<Secret> walletUtil = new WalletUtil<>(wallet, identity, new DefaultSplitService(), options);
            NostrEventService<Secret> events = new NostrEventService<>(wallet, identity, options);
            Map<String, String> configured = options.relayUris();
            Map<String, String> walletRelays = Map.of("wallet", walletRelay.getUrl());

            // Token 1 is added while the wallet has no sat relay, so it goes to the configured
            // relays. Token 2 follows the wallet relay added just before it. Token 4 names its own
            // relay, which is the configured one. That gives 2 events on the configured relays, 1
            // on the wallet relay, and a balance of 1 + 2 + 4 = 7.
            walletUtil.addToken(NostrEventServiceTest.token(1), "sat");
            wallet.addRelay("sat", new Relay(walletRelay.getUrl()));
            walletUtil.addToken(NostrEventServiceTest.token(2), "sat");
            walletUtil.addToken(NostrEventServiceTest.token(4), "sat", Map.of("given", RelayOptions.fromConfig(RelayConfig.of(StandIns.RELAY_URL))));

            assertEquals(2, events.fetchTokenEvents(List.of(identity.getPublicKey()), configured).size());
            assertEquals(1, events.fetchTokenEvents(List.of(identity.getPublicKey()), walletRelays).size());
            assertEquals(7, wallet.getBalance());
        } finally {
            walletRelay.stop();
        }
    }
}
