/*
 * Stand-in for the Cashu library's PostMeltRequest: the NUT-05 POST /v1/melt/{method} body
 * {"quote", "inputs"}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

@Data
@NoArgsConstructor
public class PostMeltRequest<T extends Secret> {

    @JsonProperty("quote")
    private String quoteId;
    private List<Proof<T>> inputs;
}
