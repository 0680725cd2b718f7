package xyz.lanlevio.nostr.cashu.wallet.service;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;

/**
 * Service interface for swapping operations.
 */
public interface SwappingService<T extends Secret> {

    /**
     * Requests swapping of tokens.
     *
     * @param postSwapRequest the swap request
     * @return the swap response
     */
    PostSwapResponse swap(PostSwapRequest<T> postSwapRequest);
}
