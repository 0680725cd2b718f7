/*
 * Stand-in for the Cashu library's RequestKeySetPublicKey: NUT-01 GET /v1/keys, or GET /v1/keys/{id} for one keyset.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;

public class RequestKeySetPublicKey {

    private final String mintUrl;
    private final String keySetId;

    public RequestKeySetPublicKey(@NonNull String mintUrl) {
        this.mintUrl = mintUrl;
        this.keySetId = null;
    }

    public RequestKeySetPublicKey(@NonNull String mintUrl, @NonNull String keySetId) {
        this.mintUrl = mintUrl;
        this.keySetId = keySetId;
    }

    public GetKeySetsResponse execute() {
        return MintHttp.get(mintUrl, keySetId == null ? "/v1/keys" : "/v1/keys/" + keySetId, GetKeySetsResponse.class);
    }
}
