/*
 * Stand-in for the Cashu library's RequestCheckMintQuoteState: NUT-04 GET /v1/mint/quote/{method}/{quote}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;

public class RequestCheckMintQuoteState {

    private final String mintUrl;
    private final String quoteId;
    private final String method;

    public RequestCheckMintQuoteState(@NonNull String mintUrl, @NonNull String quoteId, @NonNull String method) {
        this.mintUrl = mintUrl;
        this.quoteId = quoteId;
        this.method = method;
    }

    public PostMintQuoteResponse execute() {
        return MintHttp.get(mintUrl, "/v1/mint/quote/" + MintHttp.method(method) + "/" + quoteId, PostMintQuoteResponse.class);
    }
}
