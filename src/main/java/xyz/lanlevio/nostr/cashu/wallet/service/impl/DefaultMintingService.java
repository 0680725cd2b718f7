/*
 * Runs mint calls against a single mint. Each method builds a fresh request object from the fixed
 * mint URL and payment method, calls execute(), and returns the response. quote and mint turn any
 * failure into a MintException carrying that URL and method, while checkQuote lets exceptions pass
 * through as thrown.
 */
package xyz.lanlevio.nostr.cashu.wallet.service.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckMintQuoteState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMintQuote;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMintToken;
import xyz.lanlevio.nostr.cashu.wallet.service.MintException;
import xyz.lanlevio.nostr.cashu.wallet.service.MintingService;

public class DefaultMintingService<T extends Secret> implements MintingService<T> {

    private final PaymentMethod paymentMethod;
    private final String mintUrl;

    public DefaultMintingService(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl) {
        this.paymentMethod = paymentMethod;
        this.mintUrl = mintUrl;
    }

    @Override
    public PostMintQuoteResponse quote(PostMintQuoteRequest postMintQuoteRequest) {
        var requestMintQuote = new RequestMintQuote(mintUrl, paymentMethod, postMintQuoteRequest);
        try {
            return requestMintQuote.execute();
        } catch (MintException e) {
            // An existing MintException is rethrown first, so the catch-all below does not wrap it
            // again.
            throw e;
        } catch (Exception e) {
            throw new MintException(mintUrl, paymentMethod, "Failed to request mint quote", e);
        }
    }

    @Override
    public PostMintQuoteResponse checkQuote(String quote) {
        // Takes the method as its name() string, unlike the other two requests, which receive the
        // PaymentMethod value itself.
        var requestCheckMintQuoteState = new RequestCheckMintQuoteState(mintUrl, quote, paymentMethod.name());
        return requestCheckMintQuoteState.execute();
    }

    @Override
    public PostMintResponse mint(PostMintRequest<T> mint) {
        var requestMintToken = new RequestMintToken<T>(mintUrl, paymentMethod, mint);
        try {
            return requestMintToken.execute();
        } catch (MintException e) {
            // This is the same pass-through as in quote, which keeps a MintException from being
            // nested inside another.
            throw e;
        } catch (Exception e) {
            throw new MintException(mintUrl, paymentMethod, "Failed to request mint token", e);
        }
    }
}
