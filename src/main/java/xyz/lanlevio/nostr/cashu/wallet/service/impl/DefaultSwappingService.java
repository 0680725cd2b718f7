/*
 * Sends swap requests to one fixed mint URL and returns the mint's response. Any failure other
 * than an existing SwapException is converted into a SwapException.
 */
package xyz.lanlevio.nostr.cashu.wallet.service.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestSwapToken;
import xyz.lanlevio.nostr.cashu.wallet.service.SwapException;
import xyz.lanlevio.nostr.cashu.wallet.service.SwappingService;

public class DefaultSwappingService<T extends Secret> implements SwappingService<T> {

    /**
     * This field is not sent with the swap request; it is kept only so that a thrown SwapException
     * can report it.
     */
    private final PaymentMethod paymentMethod;
    private final String mintUrl;

    public DefaultSwappingService(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl) {
        this.paymentMethod = paymentMethod;
        this.mintUrl = mintUrl;
    }

    @Override
    public PostSwapResponse swap(PostSwapRequest<T> postSwapRequest) {
        var requestSwapToken = new RequestSwapToken<T>(mintUrl, postSwapRequest);
        try {
            return requestSwapToken.execute();
        } catch (SwapException e) {
            // Rethrown unchanged to avoid wrapping a SwapException twice.
            throw e;
        } catch (Exception e) {
            throw new SwapException(mintUrl, paymentMethod, "Failed to request swap token", e);
        }
    }
}
