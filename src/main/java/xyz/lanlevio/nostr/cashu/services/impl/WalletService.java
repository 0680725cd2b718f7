/*
 * Wallet-level service on top of NostrCashuService whose only addition is publishing the wallet
 * event to relays. All constructors pass their arguments to the parent; the string forms configure
 * one mint URL and unit. One publishWalletEvent overload resolves relays from the wallet, a given
 * identity and the options; the other publishes to a relay map supplied by the caller.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.util.MintUtil;

@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class WalletService<T extends Secret> extends NostrCashuService<T> {

    protected WalletService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity) {
        super(wallet, mintUtil, identity);
    }

    protected WalletService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity, NostrCashuOptions options) {
        super(wallet, mintUtil, identity, options);
    }

    /**
     * Creates a new WalletService for the given mint and unit.
     */
    public WalletService(@NonNull CashuWallet wallet, @NonNull String mintUrl, @NonNull String unit, @NonNull Identity identity) {
        this(wallet, mintUrl, unit, identity, null);
    }

    public WalletService(@NonNull CashuWallet wallet, @NonNull String mintUrl, @NonNull String unit, @NonNull Identity identity, NostrCashuOptions options) {
        super(wallet, mintUrl, unit, identity, options);
    }

    /**
     * Publishes a wallet event to the relays.
     */
    public void publishWalletEvent(@NonNull Identity identity) {
        // Relays are resolved with the identity passed in, which need not be the service's own
        // identity.
        Map<String, String> relays = NostrEventService.getRelays(getWallet(), identity, getOptions());
        log.debug("publishWalletEvent: wallet='{}', relays={}", getWallet().getName(), relays.size());
        getNostrEventService().publishWalletEvent(relays);
    }

    public void publishWalletEvent(Map<String, String> relays) {
        // A null map is logged as zero relays and is passed on unchanged.
        log.debug("publishWalletEvent: wallet='{}', relays={}", getWallet().getName(), relays == null ? 0 : relays.size());
        getNostrEventService().publishWalletEvent(relays);
    }

}
