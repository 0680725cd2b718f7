/*
 * Stand-in for the Cashu library's RequestActiveKeysets: NUT-02 GET /v1/keysets (ids, units and whether each keyset is active).
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;

public class RequestActiveKeysets {

    private final String mintUrl;

    public RequestActiveKeysets(@NonNull String mintUrl) {
        this.mintUrl = mintUrl;
    }

    public GetKeySetsResponse execute() {
        return MintHttp.get(mintUrl, "/v1/keysets", GetKeySetsResponse.class);
    }
}
