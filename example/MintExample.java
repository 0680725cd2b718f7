/*
 * Mints the requested amount of ecash over BOLT11 into a fresh wallet, then asks the relay for the
 * token events of the new identity and prints the first one's id. The arguments are the mint URL,
 * the relay URL and the amount in sat, in that order. One options object, with the relay under the
 * alias "local", is handed to both WalletUtil and NostrEventService, so the publish during minting
 * and the later fetch reach the same relay.
 */
import java.util.List;

import nostr.event.entities.CashuWallet;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.config.RelayConfig;
import xyz.lanlevio.nostr.cashu.operation.MintOperation;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.services.impl.NostrEventService;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;

/** Mints ecash into a new wallet and reads its token event back from the relay. */
public class MintExample {

    public static void main(String[] args) {
        String mintUrl = args[0];
        String relayUrl = args[1];
        // A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric amount throws
        // NumberFormatException, both before any network call.
        int amount = Integer.parseInt(args[2]);

        // A new random identity on each run means the author filter in the fetch below matches
        // only this run's events.
        Identity identity = Identity.generateRandomIdentity();
        CashuWallet wallet = new CashuWallet();
        NostrCashuOptions options = NostrCashuOptions.builder().relay("local", RelayConfig.of(relayUrl)).build();
        WalletUtil<Secret> walletUtil = new WalletUtil<>(wallet, "sat", mintUrl, identity, new DefaultSplitService(), options);

        MintOperation<Secret> mint = new MintOperation<>(PaymentMethod.BOLT11, mintUrl, "sat");
        PostMintQuoteRequest request = new PostMintQuoteRequest();
        request.setAmount(amount);
        request.setUnit("sat");
        // The quote is requested for the same amount and unit, then passed straight into mint
        // together with that amount.
        mint.mint(amount, mint.quote(request), walletUtil, null, null);
        System.out.println("balance: " + wallet.getBalance() + " sat");

        NostrEventService<Secret> events = new NostrEventService<>(wallet, identity, options);
        List<GenericEvent> tokenEvents = events.fetchTokenEvents(List.of(identity.getPublicKey()), options.relayUris());
        // get(0) throws IndexOutOfBoundsException if the relay returned no token event.
        System.out.println("token event: " + tokenEvents.get(0).getId());
        // The SDK's executors keep idle threads for a while; end now.
        System.exit(0);
    }
}
