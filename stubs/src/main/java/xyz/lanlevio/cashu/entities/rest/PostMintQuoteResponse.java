/*
 * Stand-in for the Cashu library's PostMintQuoteResponse: a NUT-04 mint quote
 * {"quote", "request", "paid", "state", "expiry"}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostMintQuoteResponse {

    @JsonProperty("quote")
    private String quoteId;
    private String request;
    private boolean paid;
    private String state;
    private Long expiry;
}
