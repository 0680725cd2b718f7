/*
 * Stand-in for the Cashu library's BlindedMessage: a NUT-00 output {"amount", "id", "B_"} (and a
 * NUT-11 "witness" when one is set).
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"amount", "id", "B_", "witness"})
public class BlindedMessage {

    private int amount;
    @JsonProperty("id")
    private KeysetId keySetId;
    @JsonProperty("B_")
    private PublicKey blindedMessage;
    private Witness witness;
}
