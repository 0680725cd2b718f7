/*
 * Stand-in for the Cashu library's KeySet: a NUT-01/NUT-02 keyset {"id", "unit", "keys": {amount:
 * hex public key}, "active"} as the mint's /v1/keys and /v1/keysets answer it.
 */
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeySet {

    private String id;
    private String unit;
    private Keys keys;
    private Boolean active;

    /** The keyset's public keys by amount, in ascending order of amount. */
    public static class Keys {

        private final SortedMap<BigInteger, PublicKey> values = new TreeMap<>();

        @JsonCreator
        Keys(Map<String, String> keys) {
            keys.forEach((amount, key) -> values.put(new BigInteger(amount), PublicKey.fromString(key)));
        }

        public PublicKey get(int amount) {
            return values.get(BigInteger.valueOf(amount));
        }

        public SortedMap<BigInteger, PublicKey> getValues() {
            return Collections.unmodifiableSortedMap(values);
        }
    }
}
