/*
 * Stand-in for the Cashu library's RequestMeltQuote: NUT-05 POST /v1/melt/quote/{method}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;

public class RequestMeltQuote {

    private final String mintUrl;
    private final PaymentMethod paymentMethod;
    private final PostMeltQuoteRequest request;

    public RequestMeltQuote(@NonNull String mintUrl, @NonNull PaymentMethod paymentMethod, @NonNull PostMeltQuoteRequest request) {
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
        this.request = request;
    }

    public PostMeltQuoteResponse execute() {
        return MintHttp.post(mintUrl, "/v1/melt/quote/" + MintHttp.method(paymentMethod.name()), request, PostMeltQuoteResponse.class);
    }
}
