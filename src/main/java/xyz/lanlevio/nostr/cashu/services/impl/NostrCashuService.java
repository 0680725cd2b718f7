/*
 * Abstract base that wires a Cashu wallet and a Nostr identity to the helpers that act on them.
 * Every constructor ends in the six-argument one, which requires the wallet and identity and fills
 * in a default split service and default options when those are null. It then builds WalletUtil
 * and TokenUtil from the same wallet, mint util, identity and split service, and builds a
 * NostrEventService whose form depends on whether a streaming client was given.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.services.SplitService;
import xyz.lanlevio.nostr.cashu.services.stream.NostrStreamingClient;
import xyz.lanlevio.nostr.cashu.util.MintUtil;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;

@Slf4j
@Getter
@EqualsAndHashCode
@ToString
public abstract class NostrCashuService<T extends Secret> {
    private final CashuWallet wallet;
    /**
     * Taken from the mint util once, at construction; null when no mint util was given.
     */
    private final String mintUrl;
    private final Identity identity;
    private final SplitService splitService;
    private final NostrCashuOptions options;
    private WalletUtil<T> walletUtil;
    private TokenUtil<T> tokenUtil;
    /**
     * The setter reassigns only this field, so mintUrl, walletUtil and tokenUtil keep what they
     * were given at construction.
     */
    @Setter
    private MintUtil mintUtil;
    private NostrEventService<T> nostrEventService;

    /**
     * With no mint util, mintUrl stays null and both utilities receive a null mint util.
     */
    public NostrCashuService(@NonNull CashuWallet wallet, @NonNull Identity identity) {
        this(wallet, identity, null, null, null);
    }

    public NostrCashuService(@NonNull CashuWallet wallet, @NonNull Identity identity, NostrCashuOptions options) {
        this(wallet, identity, null, null, options);
    }

    /**
     * MintUtil takes the unit first and the URL second, the reverse of this parameter order.
     */
    public NostrCashuService(@NonNull CashuWallet wallet, @NonNull String mintUrl, @NonNull String unit, @NonNull Identity identity) {
        this(wallet, identity, new MintUtil(unit, mintUrl), null, null);
    }

    public NostrCashuService(@NonNull CashuWallet wallet, @NonNull String mintUrl, @NonNull String unit, @NonNull Identity identity, NostrCashuOptions options) {
        this(wallet, identity, new MintUtil(unit, mintUrl), null, options);
    }

    protected NostrCashuService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity) {
        this(wallet, identity, mintUtil, null, null);
    }

    protected NostrCashuService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity, NostrCashuOptions options) {
        this(wallet, identity, mintUtil, null, options);
    }

    /**
     * A null split service becomes a DefaultSplitService and null options become
     * NostrCashuOptions.defaults().
     */
    protected NostrCashuService(@NonNull CashuWallet wallet, @NonNull Identity identity, MintUtil mintUtil, SplitService splitService, NostrCashuOptions options) {
        this(wallet, identity, mintUtil, splitService, options, null);
    }

    protected NostrCashuService(@NonNull CashuWallet wallet,
                                @NonNull Identity identity,
                                MintUtil mintUtil,
                                SplitService splitService,
                                NostrCashuOptions options,
                                NostrStreamingClient streamingClient) {
        log.debug("NostrCashuService called");
        this.wallet = Objects.requireNonNull(wallet, "wallet");
        this.identity = Objects.requireNonNull(identity, "identity");
        this.mintUtil = mintUtil;
        this.mintUrl = mintUtil != null ? mintUtil.getMintUrl() : null;
        this.splitService = splitService != null ? splitService : new DefaultSplitService();
        this.options = options != null ? options : NostrCashuOptions.defaults();
        // Must run before TokenUtil is created, because TokenUtil receives this walletUtil.
        this.walletUtil = new WalletUtil<>(this.wallet, mintUtil, this.identity, this.splitService, this.options);
        this.tokenUtil = new TokenUtil<>(this.wallet, mintUtil, this.identity, this.splitService, this.walletUtil);

        // Only a non-null streaming client selects the five-argument NostrEventService
        // constructor; otherwise the three-argument form is used.
        if (streamingClient != null) {
            this.nostrEventService = new NostrEventService<>(this.wallet, this.identity, null, this.options, streamingClient);
        } else {
            this.nostrEventService = new NostrEventService<>(this.wallet, this.identity, this.options);
        }
    }

}
