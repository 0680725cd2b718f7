/*
 * Stand-in for the Cashu library's PostSwapResponse: the NUT-03 {"signatures": [...]} answer.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindSignature;

@Data
@NoArgsConstructor
public class PostSwapResponse {

    @JsonProperty("signatures")
    private List<BlindSignature> blindSignatures;
}
