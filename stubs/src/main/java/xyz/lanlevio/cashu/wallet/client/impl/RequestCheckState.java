/*
 * Stand-in for the Cashu library's RequestCheckState: NUT-07 POST /v1/checkstate.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;

public class RequestCheckState {

    private final String mintUrl;
    private final PostCheckStateRequest request;

    public RequestCheckState(@NonNull String mintUrl, @NonNull PostCheckStateRequest request) {
        this.mintUrl = mintUrl;
        this.request = request;
    }

    public PostCheckStateResponse execute() {
        return MintHttp.post(mintUrl, "/v1/checkstate", request, PostCheckStateResponse.class);
    }
}
