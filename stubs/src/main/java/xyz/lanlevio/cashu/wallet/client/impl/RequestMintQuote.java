/*
 * Stand-in for the Cashu library's RequestMintQuote: NUT-04 POST /v1/mint/quote/{method}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;

public class RequestMintQuote {

    private final String mintUrl;
    private final PaymentMethod paymentMethod;
    private final PostMintQuoteRequest request;

    public RequestMintQuote(@NonNull String mintUrl, @NonNull PaymentMethod paymentMethod, @NonNull PostMintQuoteRequest request) {
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
        this.request = request;
    }

    public PostMintQuoteResponse execute() {
        return MintHttp.post(mintUrl, "/v1/mint/quote/" + MintHttp.method(paymentMethod.name()), request, PostMintQuoteResponse.class);
    }
}
