/*
 * Stand-in for the Cashu library's BlindSignature: a NUT-00 promise {"amount", "id", "C_"}.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlindSignature {

    private int amount;
    @JsonProperty("id")
    private KeysetId keySetId;
    @JsonProperty("C_")
    private Signature blindedSignature;
}
