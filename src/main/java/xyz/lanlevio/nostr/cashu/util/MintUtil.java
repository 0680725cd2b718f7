package xyz.lanlevio.nostr.cashu.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.P2PKSecret;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.wallet.client.impl.RequestActiveKeysets;
import xyz.lanlevio.cashu.wallet.client.impl.RequestKeySetPublicKey;

/**
 * The generated four-argument constructor sets keysetId and denominations directly, without
 * contacting a mint.
 */
@AllArgsConstructor
@Getter
@Slf4j
public class MintUtil {
    private final String unit;
    private final String mintUrl;
    private final String keysetId;
    private final List<Integer> denominations;

    public MintUtil(@NonNull String unit) {
        this(unit, null);
    }

    /**
     * Fetches keysets from the mint and blocks until the request finishes. With a null mintUrl
     * there is no mint to ask, and the keyset id and denominations stay null.
     */
    public MintUtil(@NonNull String unit, String mintUrl) {
        log.debug("MintUtil called");
        this.unit = unit;
        this.mintUrl = mintUrl;
        if (mintUrl == null) {
            this.keysetId = null;
            this.denominations = null;
            return;
        }
        // get the map of keysetId to denominations
        var denominationsMap = getDenominations(unit);
        // Takes the first key of a HashMap, so with several keysets for the unit the choice
        // follows hash order. If no keyset matches the unit, next() throws NoSuchElementException.
        this.keysetId = denominationsMap.keySet().iterator().next();
        this.denominations = denominationsMap.get(keysetId);
    }

    public RequestKeySetPublicKey getKeySetPublicKey(String keySetId) {
        log.debug("getKeySetPublicKey called");
        if (mintUrl == null) {
            throw new IllegalArgumentException("Mint URL is required");
        }
        // A null id requests the mint's keys without naming a keyset.
        if (keySetId != null) {
            return new RequestKeySetPublicKey(mintUrl, keySetId);
        }
        return new RequestKeySetPublicKey(mintUrl);
    }

    public RequestActiveKeysets getActiveKeySets() {
        log.debug("getActiveKeySets called");
        if (mintUrl == null) {
            throw new IllegalArgumentException("Mint URL is required");
        }
        return new RequestActiveKeysets(mintUrl);
    }

    private Map<String, List<Integer>> getDenominations(@NonNull String unit) {
        Map<String, List<Integer>> result = new HashMap<>();
        // Runs on the common pool. The map and lists are filled there and read after join(), which
        // makes those writes visible before the return.
        CompletableFuture<Void> future = CompletableFuture.supplyAsync(() -> getKeySetPublicKey(null).execute())
                .thenAccept(keySetResponse -> {
                    List<KeySet> keysets = keySetResponse.getKeySets();
                    keysets.stream()
                            .filter(keyset -> keyset.getUnit().equals(unit))
                            .forEach(keyset -> {
                                // Each keyset gets a list of its own amounts.
                                List<Integer> denominations = new ArrayList<>();
                                result.put(keyset.getId(), denominations);
                                // Amounts are ints here: one of 2^31 or more does not fit and is left
                                // out rather than cut to its low 32 bits.
                                keyset.getKeys().getValues().forEach((amount, publicKey) -> {
                                    if (amount.bitLength() < Integer.SIZE) {
                                        denominations.add(amount.intValue());
                                    }
                                });
                            });
                });

        future.join();
        return result;
    }

    public static Witness signProofInputs(@NonNull Secret secret, byte[] privateKey) {
        log.debug("signProofInputs called");
        // The secret's data is normalised to a compressed public key before signing.
        byte[] pkBytes = WalletUtil.normalizeToCompressedPublicKey(secret.getData());
        return WalletUtil.signProofInputs(secret, PublicKey.fromBytes(pkBytes), privateKey);
    }

    public static P2PKSecret.SignatureFlag getSignatureFlag(@NonNull Secret secret) {
        log.debug("getSignatureFlag called");
        return WalletUtil.getSignatureFlag(secret);
    }
}
