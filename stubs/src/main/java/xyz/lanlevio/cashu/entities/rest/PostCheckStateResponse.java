/*
 * Stand-in for the Cashu library's PostCheckStateResponse: the NUT-07 answer
 * {"states": [{"Y", "state" (UNSPENT, PENDING or SPENT), "witness"}, ...]}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostCheckStateResponse {

    private List<ProofState> states;

    /** The state of one proof, named by its Y. */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProofState {
        @JsonProperty("Y")
        private String y;
        private String state;
        private String witness;
    }
}
