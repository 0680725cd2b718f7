/*
 * Stand-in for the Cashu library's Witness: the NUT-11 witness {"signatures": [...]}. It reads
 * from that object or from the same object serialized as a JSON string, as NUT-11 sends it.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Witness {

    private List<String> signatures = new ArrayList<>();

    public Witness(List<String> signatures) {
        this.signatures = new ArrayList<>(signatures);
    }

    public void addSignature(String signature) {
        signatures.add(signature);
    }

    @JsonCreator
    static Witness fromJsonString(String json) throws JsonProcessingException {
        return new ObjectMapper().readValue(json, Witness.class);
    }
}
