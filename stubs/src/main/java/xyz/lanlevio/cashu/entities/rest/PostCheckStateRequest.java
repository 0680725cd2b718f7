/*
 * Stand-in for the Cashu library's PostCheckStateRequest: the NUT-07 POST /v1/checkstate body
 * {"Ys": [hex of hash_to_curve(secret), ...]}.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import xyz.lanlevio.cashu.common.HashToCurveSecret;

@Getter
@AllArgsConstructor
public class PostCheckStateRequest {

    @JsonProperty("Ys")
    private List<HashToCurveSecret> ys;
}
