package xyz.lanlevio.nostr.cashu.wallet.service;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;

/**
 * Service interface for melting operations.
 */
public interface MeltingService<T extends Secret> {

    /**
     * Requests a melt quote.
     * @param postMeltQuoteRequest the melt quote request
     * @return the response containing the melt quote
     */
    PostMeltQuoteResponse quote(PostMeltQuoteRequest postMeltQuoteRequest);

    /**
     * Requests melting of tokens.
     * @param melt the melt request
     * @return the melt response
     */
    PostMeltResponse melt(PostMeltRequest<T> melt);

    /**
     * Gets the state of a melt quote
     * @param quote the quote
     * @return the response containing the state of the melt quote
     */
    PostMeltQuoteResponse getQuote(String quote);
}
