/*
 * Drives MintOperation through a minting service that wraps the real one at StandIns.MINT_URL but
 * can report a quote as unpaid or drop the first blind signature. Each test gets a real quote,
 * then flips one flag so that the next mint call sees bad data. It checks that the operation
 * throws with a fixed message and leaves the wallet without tokens.
 */
package xyz.lanlevio.nostr.cashu.operation;

import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.nostr.cashu.StandIns;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.MintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMintingService;

class MintOperationTest {

    private static final String MINT = StandIns.MINT_URL;

    /** The real minting service, with the quote's paid flag and the signatures open to change. */
    private static final class AlteredMintingService implements MintingService<Secret> {
        private final DefaultMintingService<Secret> mint = new DefaultMintingService<>(PaymentMethod.BOLT11, MINT);
        /**
         * Defaults to true, so quotes pass the paid check unless a test turns this off.
         */
        private boolean reportPaid = true;
        /**
         * False by default; when set, mint removes the first signature from the real response.
         */
        private boolean dropSignature;

        @Override
        public PostMintQuoteResponse quote(PostMintQuoteRequest request) {
            return mint.quote(request);
        }

        @Override
        public PostMintQuoteResponse checkQuote(String quote) {
            PostMintQuoteResponse response = mint.checkQuote(quote);
            // Overwrites whatever paid state the mint returned.
            response.setPaid(reportPaid);
            return response;
        }

        @Override
        public PostMintResponse mint(PostMintRequest<Secret> request) {
            PostMintResponse response = mint.mint(request);
            if (dropSignature) {
                // Removing one leaves one signature fewer than the blinded secrets that were sent.
                response.getBlindSignatures().remove(0);
            }
            return response;
        }
    }

    private final CashuWallet wallet = new CashuWallet();
    private final WalletUtil<Secret> walletUtil = new WalletUtil<>(wallet, "sat", MINT, Identity.generateRandomIdentity(),
            new DefaultSplitService(), StandIns.options());
    private final AlteredMintingService service = new AlteredMintingService();
    /**
     * This constructor takes the executor and the minting service, which lets the wrapping service
     * take the place of the default one.
     */
    private final MintOperation<Secret> operation = new MintOperation<>(PaymentMethod.BOLT11, MINT, "sat", new DefaultAsyncExecutor(), service);

    private PostMintQuoteResponse quote(int amount) {
        PostMintQuoteRequest request = new PostMintQuoteRequest();
        request.setAmount(amount);
        request.setUnit("sat");
        return operation.quote(request);
    }

    @Test
    void aQuoteTheMintReportsUnpaidIsNotMinted() {
        PostMintQuoteResponse quote = quote(5);
        // Set after quoting, so the quote itself is real and only the paid check sees false.
        service.reportPaid = false;

        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> operation.mint(5, quote, walletUtil, null, null));
        assertEquals("Quote has not been paid", ex.getMessage());
        assertTrue(wallet.getTokens().isEmpty());
    }

    @Test
    void signaturesThatDoNotPairWithTheSecretsAreRefused() {
        PostMintQuoteResponse quote = quote(3);
        // 3 splits as 2 and 1, giving two secrets, so after the drop only one signature comes
        // back.
        service.dropSignature = true;

        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> operation.mint(3, quote, walletUtil, null, null));
        assertEquals("Secrets size does not match signatures size", ex.getMessage());
        assertTrue(wallet.getTokens().isEmpty());
    }
}
