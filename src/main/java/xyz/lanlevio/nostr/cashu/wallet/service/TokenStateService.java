package xyz.lanlevio.nostr.cashu.wallet.service;

import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;

/**
 * Service interface for token state operations.
 */
public interface TokenStateService {

    /**
     * Asks the mint for the state of the given proofs.
     *
     * @param postCheckStateRequest the check state request
     * @return the check state response
     */
    PostCheckStateResponse check(PostCheckStateRequest postCheckStateRequest);
}
