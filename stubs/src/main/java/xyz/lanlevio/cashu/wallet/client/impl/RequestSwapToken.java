/*
 * Stand-in for the Cashu library's RequestSwapToken: NUT-03 POST /v1/swap.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;

public class RequestSwapToken<T extends Secret> {

    private final String mintUrl;
    private final PostSwapRequest<T> request;

    public RequestSwapToken(@NonNull String mintUrl, @NonNull PostSwapRequest<T> request) {
        this.mintUrl = mintUrl;
        this.request = request;
    }

    public PostSwapResponse execute() {
        return MintHttp.post(mintUrl, "/v1/swap", request, PostSwapResponse.class);
    }
}
