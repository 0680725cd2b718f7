/*
 * Builds a TokenV3 from a JSON object that holds a "mint" string and a "proofs" array, and places
 * every parsed proof under a single MintProof with the given unit. Each proof object is read field
 * by field into a Proof. JSON syntax errors are logged and rethrown inside a RuntimeException.
 */
package xyz.lanlevio.nostr.cashu.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.common.util.SecretUtil;

@Slf4j
public class TokenParser<T extends Secret> {

    public TokenV3<T> parse(@NonNull String content, @NonNull String unit) {
        log.debug("parse called");
        try {
            JsonNode contentNode = new ObjectMapper().readTree(content);

            var token = new TokenV3<T>();
            token.setUnit(unit);

            var mintProof = new TokenV3.MintProof<T>();
            mintProof.setMint(contentNode.get("mint").asText());
            // Proofs are gathered into a Set, so entries that the Proof type treats as equal are
            // kept only once.
            mintProof.setProofs(StreamSupport.stream(contentNode.get("proofs").spliterator(), false)
                    .map(p -> {
                        Proof<T> proof = new Proof<>();
                        proof.setAmount(p.get("amount").asInt());
                        proof.setSecret(SecretUtil.toSecret(p.get("secret").asText()));
                        proof.setKeySetId(p.get("id").asText());
                        // The "witness" field is optional. When it is present, its text is split
                        // on commas, so "a,b" yields a Witness of two strings; when it is absent,
                        // the witness stays null.
                        proof.setWitness(p.get("witness") != null ?
                                new Witness(List.of(p.get("witness").asText().split(","))) : null);
                        proof.setUnblindedSignature(Signature.fromString(p.get("C").asText()));
                        return proof;
                    })
                    .collect(Collectors.toSet()));

            // Set.of yields an immutable one-element set, so the returned token carries exactly
            // one mint entry.
            token.setMintProofs(Set.of(mintProof));

            return token;
        } catch (JsonProcessingException e) {
            log.error("Error parsing token content: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
