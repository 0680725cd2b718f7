/*
 * Stand-in for the Cashu library's PostSwapRequest: the NUT-03 POST /v1/swap body
 * {"inputs", "outputs"}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PostSwapRequest<T extends Secret> {

    private List<Proof<T>> inputs;
    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;
}
