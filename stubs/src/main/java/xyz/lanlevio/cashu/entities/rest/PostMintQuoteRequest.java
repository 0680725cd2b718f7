/*
 * Stand-in for the Cashu library's PostMintQuoteRequest: NUT-04 POST /v1/mint/quote/{method} body.
 */
package xyz.lanlevio.cashu.entities.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostMintQuoteRequest {

    private int amount;
    private String unit;
}
