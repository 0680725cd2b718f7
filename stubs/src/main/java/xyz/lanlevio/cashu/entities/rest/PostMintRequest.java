/*
 * Stand-in for the Cashu library's PostMintRequest: the NUT-04 POST /v1/mint/{method} body
 * {"quote", "outputs"}. It also keeps, by output index and never sent, each output's secret and
 * blinding factor for unblinding the mint's answer.
 */
package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Secret;

@Data
@NoArgsConstructor
public class PostMintRequest<T extends Secret> {

    @JsonProperty("quote")
    private String quoteId;
    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages = new ArrayList<>();
    @JsonIgnore
    private List<T> secrets = new ArrayList<>();
    @JsonIgnore
    private List<byte[]> blindingFactors = new ArrayList<>();

    public void addBlindMessage(BlindedMessage blindedMessage, int index) {
        blindedMessages.add(index, blindedMessage);
    }

    public void addSecret(T secret, int index) {
        secrets.add(index, secret);
    }

    public void addBlindingFactor(byte[] blindingFactor, int index) {
        blindingFactors.add(index, blindingFactor);
    }

    public T getSecret(int index) {
        return secrets.get(index);
    }

    public byte[] getBlindingFactor(int index) {
        return blindingFactors.get(index);
    }
}
