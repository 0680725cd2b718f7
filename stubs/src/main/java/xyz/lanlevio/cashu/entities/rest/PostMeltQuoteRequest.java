/*
 * Stand-in for the Cashu library's PostMeltQuoteRequest: NUT-05 POST /v1/melt/quote/{method} body
 * {"request", "unit"}, the request being the invoice to pay.
 */
package xyz.lanlevio.cashu.entities.rest;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostMeltQuoteRequest {

    private String request;
    private String unit;
}
