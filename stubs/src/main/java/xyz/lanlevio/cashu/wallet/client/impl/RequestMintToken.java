/*
 * Stand-in for the Cashu library's RequestMintToken: NUT-04 POST /v1/mint/{method}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;

public class RequestMintToken<T extends Secret> {

    private final String mintUrl;
    private final PaymentMethod paymentMethod;
    private final PostMintRequest<T> request;

    public RequestMintToken(@NonNull String mintUrl, @NonNull PaymentMethod paymentMethod, @NonNull PostMintRequest<T> request) {
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
        this.request = request;
    }

    public PostMintResponse execute() {
        return MintHttp.post(mintUrl, "/v1/mint/" + MintHttp.method(paymentMethod.name()), request, PostMintResponse.class);
    }
}
