package xyz.lanlevio.nostr.cashu.operation;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.event.entities.CashuProof;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.MeltingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMeltingService;

/**
 * Represents an operation to melt tokens from the mint
 */
@NoArgsConstructor
@Slf4j
public class MeltOperation<T extends Secret> extends BaseOperation {
    /**
     * Only the no-argument constructor keeps this default; every other constructor replaces it
     * with the given or a new executor.
     */
    private AsyncExecutor executor = new DefaultAsyncExecutor();
    private MeltingService<T> meltingService;
    /**
     * Written by the public melt and read through the getters, possibly from other threads;
     * volatile makes the latest assigned reference visible to readers.
     */
    private volatile List<CashuProof> proofs;
    private volatile PostMeltResponse response;

    public MeltOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl) {
        this(paymentMethod, mintUrl, new DefaultAsyncExecutor(),
                new DefaultMeltingService<>(paymentMethod, mintUrl));
    }

    public MeltOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl,
                         @NonNull AsyncExecutor executor) {
        this(paymentMethod, mintUrl, executor, new DefaultMeltingService<>(paymentMethod, mintUrl));
    }

    public MeltOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl,
                         @NonNull AsyncExecutor executor, @NonNull MeltingService<T> meltingService) {
        // Unit is left null here; the public melt takes the unit from the swap operation instead.
        super(paymentMethod, mintUrl, null);
        this.executor = executor;
        this.meltingService = meltingService;

    }

    /**
     * Gets a melt quote from the mint
     *
     * @param postMeltQuoteRequest The request
     */
    public PostMeltQuoteResponse quote(@NonNull PostMeltQuoteRequest postMeltQuoteRequest) {
        log.debug("quote called");
        log.debug("quote({})", postMeltQuoteRequest);

        // Blocks until the service call finishes. Unlike MintOperation.quote, a failure from join
        // is not unwrapped here.
        PostMeltQuoteResponse postMeltQuoteResponse = executor.execute(() -> meltingService.quote(postMeltQuoteRequest)).join();

        if (postMeltQuoteResponse == null)
            throw new IllegalStateException("Quote not received");

        return postMeltQuoteResponse;
    }

    /**
     * Attempts to melt the provided proofs represented by the PostMeltRequest into the token represented by the quoteId.
     *
     * @param postMeltRequest The request
     */
    PostMeltResponse melt(@NonNull String quoteId, @NonNull PostMeltRequest<T> postMeltRequest) {
        log.debug("execute called");
        log.debug("execute({}, {})", quoteId, postMeltRequest);

        // Asks the mint for the quote's current state instead of trusting the caller's object, so
        // inputs are only sent while the mint reports the quote unpaid; the melt itself pays it.
        PostMeltQuoteResponse quoteState = executor.execute(() -> meltingService.getQuote(quoteId)).join();
        if (quoteState == null || quoteState.isPaid())
            throw new IllegalStateException("Melt quote has already been paid");

        PostMeltResponse postMeltResponse = executor.execute(() -> meltingService.melt(postMeltRequest)).join();
        if (postMeltResponse == null)
            throw new IllegalStateException("Melting error occurred. PostMeltResponse not received");

        return postMeltResponse;
    }

    /**
     * Attempts to melt the provided proofs represented by the PostMeltRequest into the token represented by the PostMeltQuoteResponse.
     *
     * @param quote           The quote
     * @param postMeltRequest The request
     */
    PostMeltResponse melt(@NonNull PostMeltQuoteResponse quote, @NonNull PostMeltRequest<T> postMeltRequest) {
        return melt(quote.getQuoteId(), postMeltRequest);
    }

    /**
     * Attempts to melt the provided token represented by the PostMeltQuoteResponse into the token represented by the PostMeltQuoteResponse.
     *
     * @param quote         The quote
     * @param swapOperation The swap operation containing the tokens to melt
     * @param walletUtil    The wallet util (used to extract proofs)
     */
    public MeltOperation<T> melt(@NonNull PostMeltQuoteResponse quote, @NonNull SwapOperation<T> swapOperation,
                                 @NonNull WalletUtil<T> walletUtil) {
        log.debug("melt called");
        log.info("melt({})", quote);

        // Checked on the caller's copy before any proofs are extracted, so a quote already paid
        // leaves the wallet untouched.
        if (quote.isPaid())
            throw new IllegalStateException("Melt quote has already been paid");

        // The fee reserve must be covered too, e.g. amount 100 with fee reserve 2 extracts proofs
        // worth 102.
        var amount = quote.getAmount() + quote.getFeeReserve();
        proofs = walletUtil.extractProofsFromTokens(amount, swapOperation);
        var request = new PostMeltRequest<T>();
        request.setQuoteId(quote.getQuoteId());
        request.setInputs(TokenUtil.toCashuProofList(proofs));

        // Once proofs are extracted, every outcome below ends in either a commit or a restore of
        // pending tokens for the swap's unit.
        try {
            response = melt(quote, request);
            // A response that is not paid returns the pending tokens to the wallet instead of
            // committing them.
            if (response.isPaid()) {
                walletUtil.commitPendingTokens(swapOperation.getUnit());
            } else {
                walletUtil.restorePendingTokens(swapOperation.getUnit());
            }

            return this;
        } catch (RuntimeException ex) {
            walletUtil.restorePendingTokens(swapOperation.getUnit());
            throw ex;
        }
    }

    /**
     * Null until the public melt has run.
     */
    public List<CashuProof> getProofs() {
        return proofs;
    }

    public PostMeltResponse getResponse() {
        return response;
    }

}
