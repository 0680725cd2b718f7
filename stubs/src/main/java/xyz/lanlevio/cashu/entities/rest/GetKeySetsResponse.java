/*
 * Stand-in for the Cashu library's GetKeySetsResponse: the {"keysets": [...]} answer of the
 * mint's GET /v1/keys (NUT-01) and GET /v1/keysets (NUT-02).
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.KeySet;

@Data
@NoArgsConstructor
public class GetKeySetsResponse {

    @JsonProperty("keysets")
    private List<KeySet> keySets;
}
