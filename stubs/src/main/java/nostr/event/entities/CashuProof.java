/*
 * Stand-in for the Nostr library's CashuProof: a Cashu proof as NIP-60 and NIP-61 carry it, with
 * the NUT-00 field names (id, amount, secret, C, witness).
 */
package nostr.event.entities;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"id", "amount", "secret", "C", "witness"})
public class CashuProof {

    private String id;
    private Integer amount;
    private String secret;
    @JsonProperty("C")
    private String c;
    private String witness;
}
