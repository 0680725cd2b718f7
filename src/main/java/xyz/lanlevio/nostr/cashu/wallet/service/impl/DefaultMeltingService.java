/*
 * Runs melt calls against a single mint. Each method builds a one-off request object from the
 * fixed mint URL and payment method, calls execute(), and returns the mint's response. quote and
 * melt turn any failure into a MeltException tagged with that URL and method, while getQuote lets
 * exceptions pass through as thrown. Both fields are final, so an instance holds no changing state
 * between calls.
 */
package xyz.lanlevio.nostr.cashu.wallet.service.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckMeltQuoteState;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMeltQuote;
import xyz.lanlevio.cashu.wallet.client.impl.RequestMeltToken;
import xyz.lanlevio.nostr.cashu.wallet.service.MeltException;
import xyz.lanlevio.nostr.cashu.wallet.service.MeltingService;

/**
 * Default implementation of the {@link MeltingService} interface.
 * This implementation handles melting operations by interacting with the Cashu mint API.
 *
 * @param <T> the type of secrets involved in the melting operations, must extend Secret
 */
public class DefaultMeltingService<T extends Secret> implements MeltingService<T> {

    private final PaymentMethod paymentMethod;
    private final String mintUrl;

    public DefaultMeltingService(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl) {
        this.paymentMethod = paymentMethod;
        this.mintUrl = mintUrl;
    }

    @Override
    public PostMeltQuoteResponse quote(PostMeltQuoteRequest postMeltQuoteRequest) {
        var requestMeltQuote = new RequestMeltQuote(mintUrl, paymentMethod, postMeltQuoteRequest);
        try {
            return requestMeltQuote.execute();
        } catch (MeltException e) {
            // An existing MeltException is rethrown unchanged, so the catch-all below does not
            // wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new MeltException(mintUrl, paymentMethod, "Failed to request melt quote", e);
        }
    }

    @Override
    public PostMeltResponse melt(PostMeltRequest<T> melt) {
        var requestMeltToken = new RequestMeltToken<T>(mintUrl, paymentMethod, melt);
        try {
            return requestMeltToken.execute();
        } catch (MeltException e) {
            throw e;
        } catch (Exception e) {
            throw new MeltException(mintUrl, paymentMethod, "Failed to request melt token", e);
        }
    }

    @Override
    public PostMeltQuoteResponse getQuote(String quoteId) {
        // Passes the quote id and the payment method's name() string rather than the PaymentMethod
        // value; nothing here catches or wraps a failure.
        var requestCheckMeltQuoteState = new RequestCheckMeltQuoteState(mintUrl, quoteId, paymentMethod.name());
        return requestCheckMeltQuoteState.execute();
    }
}
