/*
 * Stand-in for the Cashu library's Proof: a NUT-00 proof {"amount", "id", "secret", "C", "witness"}.
 * The secret is written as its string form and read from a string or a NUT-10 JSON array; the
 * witness is read from an object or a JSON string.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"amount", "id", "secret", "C", "witness"})
public class Proof<T extends Secret> {

    private int amount;
    private T secret;
    @JsonProperty("id")
    private String keySetId;
    @JsonProperty("C")
    private Signature unblindedSignature;
    private Witness witness;

    /** Replaces the data of this proof's secret. */
    public void setSecretData(byte[] data) {
        secret.setData(data);
    }
}
