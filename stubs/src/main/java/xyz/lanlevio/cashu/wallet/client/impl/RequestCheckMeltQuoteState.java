/*
 * Stand-in for the Cashu library's RequestCheckMeltQuoteState: NUT-05 GET /v1/melt/quote/{method}/{quote}.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;

public class RequestCheckMeltQuoteState {

    private final String mintUrl;
    private final String quoteId;
    private final String method;

    public RequestCheckMeltQuoteState(@NonNull String mintUrl, @NonNull String quoteId, @NonNull String method) {
        this.mintUrl = mintUrl;
        this.quoteId = quoteId;
        this.method = method;
    }

    public PostMeltQuoteResponse execute() {
        return MintHttp.get(mintUrl, "/v1/melt/quote/" + MintHttp.method(method) + "/" + quoteId, PostMeltQuoteResponse.class);
    }
}
