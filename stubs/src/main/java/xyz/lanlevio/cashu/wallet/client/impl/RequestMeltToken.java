/*
 * Stand-in for the Cashu library's RequestMeltToken: NUT-05 POST /v1/melt/{method}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;

public class RequestMeltToken<T extends Secret> {

    private final String mintUrl;
    private final PaymentMethod paymentMethod;
    private final PostMeltRequest<T> request;

    public RequestMeltToken(@NonNull String mintUrl, @NonNull PaymentMethod paymentMethod, @NonNull PostMeltRequest<T> request) {
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
        this.request = request;
    }

    public PostMeltResponse execute() {
        return MintHttp.post(mintUrl, "/v1/melt/" + MintHttp.method(paymentMethod.name()), request, PostMeltResponse.class);
    }
}
