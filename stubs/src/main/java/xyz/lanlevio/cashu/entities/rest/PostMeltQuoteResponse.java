/*
 * Stand-in for the Cashu library's PostMeltQuoteResponse: a NUT-05 melt quote
 * {"quote", "amount", "fee_reserve", "paid", "state", "expiry"}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostMeltQuoteResponse {

    @JsonProperty("quote")
    private String quoteId;
    private int amount;
    @JsonProperty("fee_reserve")
    private int feeReserve;
    private boolean paid;
    private String state;
    private Long expiry;
}
