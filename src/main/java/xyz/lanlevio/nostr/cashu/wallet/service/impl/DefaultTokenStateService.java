/*
 * Asks one fixed mint for the state of proofs by building a RequestCheckState on each call and
 * returning its execute() result; exceptions are not caught or wrapped here.
 */
package xyz.lanlevio.nostr.cashu.wallet.service.impl;

import lombok.NonNull;

import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.wallet.client.impl.RequestCheckState;
import xyz.lanlevio.nostr.cashu.wallet.service.TokenStateService;

public class DefaultTokenStateService implements TokenStateService {

    private final String mintUrl;

    public DefaultTokenStateService(@NonNull String mintUrl) {
        this.mintUrl = mintUrl;
    }

    @Override
    public PostCheckStateResponse check(PostCheckStateRequest postCheckStateRequest) {
        var requestCheckState = new RequestCheckState(mintUrl, postCheckStateRequest);
        return requestCheckState.execute();
    }
}
