package xyz.lanlevio.nostr.cashu.wallet.service;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;

/**
 * Service interface for minting operations.
 */
public interface MintingService<T extends Secret> {

    /**
     * Requests a mint quote.
     *
     * @param postMintQuoteRequest the mint quote request
     * @return the response containing the mint quote
     */
    PostMintQuoteResponse quote(PostMintQuoteRequest postMintQuoteRequest);

    /**
     * Checks the state or retrieves a mint quote.
     *
     * @param quote the quote identifier
     * @return the response containing the quote details and status
     */
    PostMintQuoteResponse checkQuote(String quote);

    /**
     * Requests minting of tokens.
     *
     * @param mint the mint request
     * @return the response containing the minted tokens
     */
    PostMintResponse mint(PostMintRequest<T> mint);
}
