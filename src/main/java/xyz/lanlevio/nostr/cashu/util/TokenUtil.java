package xyz.lanlevio.nostr.cashu.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.nostr.cashu.operation.SwapOperation;
import xyz.lanlevio.nostr.cashu.services.SplitService;

/**
 * Utility class that provides utility methods to make the interface to TokenV3 easier as use java streams to manipulate proofs.
 * Instance methods draw the mint URL, unit and wallet from the injected collaborators. The static
 * converters use none of that state.
 */
@RequiredArgsConstructor
@Getter
@Slf4j
public class TokenUtil<T extends Secret> {

    private final CashuWallet wallet;
    private final MintUtil mintUtil;
    private final Identity identity;
    private final SplitService splitService;
    private final WalletUtil<T> walletUtil;

    /**
     * Create a TokenV3 from a list of proofs
     * @param proofs
     * @return
     */
    public TokenV3<T> create(@NonNull List<Proof<T>> proofs) {
        // The unit and mint URL come from mintUtil, so all given proofs are filed under that
        // single mint.
        log.debug("create called");
        var token = new TokenV3<T>();
        token.setUnit(mintUtil.getUnit());

        var mintProof = new TokenV3.MintProof<T>();
        // Copying into a HashSet collapses proofs that are equal under Proof equality, so
        // duplicates in the list count only once.
        mintProof.setProofs(new HashSet<>(proofs));
        mintProof.setMint(mintUtil.getMintUrl());

        token.addMintProof(mintProof);

        return token;
    }

    /**
     * Convert a CashuToken to a TokenV3
     *
     * @param token the CashuToken to convert
     * @param unit  the unit of the token
     * @return the converted TokenV3
     */
    @SneakyThrows
    public static <T extends Secret> TokenV3<T> toTokenV3(@NonNull CashuToken token, @NonNull String unit) {
        log.debug("toTokenV3 called");
        val tokenV3 = new TokenV3<T>();
        tokenV3.setUnit(unit);

        val mintProof = new TokenV3.MintProof<T>();
        mintProof.setMint(token.getMint().getUrl());

        Set<Proof<T>> proofSet = new HashSet<>();
        for (CashuProof proof : token.getProofs()) {
            // The witness is read as the JSON that toCashuProof below writes.
            proofSet.add(new Proof<>(proof.getAmount().intValue(),
                    SecretUtil.toSecret(proof.getSecret()),
                    proof.getId(),
                    Signature.fromString(proof.getC()),
                    proof.getWitness() != null ? new ObjectMapper().readValue(proof.getWitness(), Witness.class) : null));
        }

        mintProof.setProofs(proofSet);

        tokenV3.addMintProof(mintProof);

        return tokenV3;
    }

    /**
     * Convert a TokenV3 to CashuTokens
     * @param tokenV3 the TokenV3 to convert
     * @return a list of CashuTokens
     */
    public static <T extends Secret> List<CashuToken> toCashuTokens(@NonNull TokenV3<T> tokenV3) {
        log.debug("toCashuTokens called");
        List<CashuToken> tokenList = new ArrayList<>();

        // Each mint entry becomes its own CashuToken, so the list has one element per mint in the
        // token.
        tokenV3.getMintProofs().forEach(mintProof -> {
            CashuToken token = new CashuToken();
            token.setMint(new CashuMint(mintProof.getMint()));

            List<CashuProof> proofList = new ArrayList<>();

            mintProof.getProofs().forEach(proof -> {
                proofList.add(toCashuProof(proof));
            });

            token.setProofs(proofList);
            tokenList.add(token);
        });

        return tokenList;
    }

    /**
     * Check if a TokenV3 contains a Proof
     * @param tokenV3 the TokenV3 to check
     * @param proof the Proof to check for
     * @return true if the TokenV3 contains the Proof, false otherwise
     */
    public boolean contains(@NonNull TokenV3<T> tokenV3, @NonNull Proof<T> proof) {
        log.debug("contains called");
        // Membership uses Proof equality within each mint's set, not the field-by-field compare
        // below.
        return tokenV3.getMintProofs().stream()
                .anyMatch(mintProof -> mintProof.getProofs().contains(proof));
    }

    /**
     * Compare a TokenV3 with a list of CashuTokens
     * @param tokenV3 the TokenV3 to compare
     * @param tokens the list of CashuTokens to compare
     * @return true if all proofs of the TokenV3 are found in the CashuTokens, false otherwise
     */
    public boolean compare(TokenV3<T> tokenV3, Set<CashuToken> tokens) {
        log.debug("compare called");
        Set<Proof<T>> tokenProofs = tokenV3.getMintProofs().stream()
                .flatMap(mintProof -> mintProof.getProofs().stream())
                .collect(Collectors.toSet());

        Set<CashuProof> walletProofs = tokens.stream()
                .flatMap(token -> token.getProofs().stream())
                .collect(Collectors.toSet());

        return compare(tokenProofs, walletProofs);
    }

    /**
     * Proofs in the two representations are matched on amount, the string forms of the secret and
     * signature, and the keyset id. The witness is not compared.
     */
    public boolean compare(@NonNull Proof<T> proof, @NonNull CashuProof p) {
        log.debug("compare called");
        return proof.getAmount() == p.getAmount()
                && proof.getSecret().toString().equals(p.getSecret())
                && proof.getKeySetId().equals(p.getId())
                && proof.getUnblindedSignature().toString().equals(p.getC());
    }

    /**
     * Mirror of the overload above, so callers may pass the arguments in either order.
     */
    public boolean compare(@NonNull CashuProof proof, @NonNull Proof<T> p) {
        log.debug("compare called");
        return compare(p, proof);
    }

    /**
     * Convert a Proof to a CashuProof
     * @param proof the Proof to convert
     * @return the converted CashuProof
     */
    @SneakyThrows
    public static <T extends Secret> CashuProof toCashuProof(@NonNull Proof<T> proof) {
        log.debug("toCashuProof: amount={}, keysetId={}", proof.getAmount(), proof.getKeySetId());

        var p = new CashuProof();
        p.setAmount(proof.getAmount());
        p.setSecret(proof.getSecret().toString());
        p.setId(proof.getKeySetId());
        p.setC(proof.getUnblindedSignature().toString());

        String witness = null;

        if (proof.getWitness() != null) {
            // @SneakyThrows lets a JSON serialization failure escape unchecked, even though the
            // method declares no exception.
            witness = new ObjectMapper().writeValueAsString(proof.getWitness());
        }

        p.setWitness(witness);

        return p;
    }

    /**
     * Convert a CashuProof to a Proof
     * @param cashuProof the CashuProof to convert
     * @return the converted Proof
     */
    @SneakyThrows
    public static <T extends Secret> Proof<T> toCashuProof(@NonNull CashuProof cashuProof) {
        log.debug("toCashuProof: amount={}, keysetId={}", cashuProof.getAmount(), cashuProof.getId());

        Witness witness = null;

        if (cashuProof.getWitness() != null) {
            // A witness that is not valid JSON for Witness makes this throw unchecked through
            // @SneakyThrows. A null witness stays null.
            witness = new ObjectMapper().readValue(cashuProof.getWitness(), Witness.class);
        }

        return new Proof<T>(cashuProof.getAmount().intValue(),
                SecretUtil.toSecret(cashuProof.getSecret()),
                cashuProof.getId(),
                Signature.fromString(cashuProof.getC()),
                witness);
    }

    /**
     * Convert a list of CashuProofs to a list of Proofs
     * @param proofs the list of CashuProofs to convert
     * @return the converted list of Proofs
     */
    public static <T extends Secret> List<Proof<T>> toCashuProofList(@NonNull List<CashuProof> proofs) {
        log.debug("toCashuProofList: size={}", proofs.size());
        return proofs.stream()
                .map(proof -> TokenUtil.<T>toCashuProof(proof))
                .collect(Collectors.toList());
    }

    /**
     * Convert a list of CashuTokens to a list of TokenV3s
     * @param tokens the list of CashuTokens to convert
     * @param unit the unit of the tokens
     * @return the converted list of TokenV3s
     */
    public static <T extends Secret> List<TokenV3<T>> toCashuTokenList(@NonNull List<CashuToken> tokens, @NonNull String unit) {
        log.debug("toCashuTokenList: size={}, unit={}", tokens.size(), unit);
        return tokens.stream()
                .map(token -> TokenUtil.<T>toTokenV3(token, unit))
                .collect(Collectors.toList());
    }

    /**
     * Get the total amount of all proofs in a TokenV3
     * @param tokenV3 the TokenV3 to get the amount from
     * @return the total amount of all proofs in the TokenV3
     */
    public Integer getAmount(@NonNull TokenV3<T> tokenV3) {
        log.debug("getAmount called");
        // Sums every proof across all mints. A token with no mint entries gives 0.
        return tokenV3.getMintProofs().stream()
                .flatMap(mintProof -> mintProof.getProofs().stream())
                .mapToInt(Proof::getAmount)
                .sum();
    }

    /**
     * Split a wallet proof larger than the given amount into smaller proofs
     * @param amount the amount to split
     * @param swapOperation the SwapOperation to use
     * @return the TokenV3 with the split proof
     */
    public TokenV3<T> splitProof(@NonNull Integer amount, @NonNull SwapOperation<T> swapOperation) {
        log.debug("splitProof called");
        var tokensToSpend = walletUtil.getTokensFromWallet(amount);
        var proofToSplit = getProofToSplit(tokensToSpend, amount);
        return splitProofWithoutExplosion(proofToSplit, swapOperation);
    }

    /**
     * Split a Proof into smaller Proofs through a swap and update the wallet accordingly
     * @param proofToSplit the Proof to split
     * @param swapOp the SwapOperation to use
     * @return the TokenV3 with the split proof
     */
    public TokenV3<T> splitProofWithoutExplosion(@NonNull CashuProof proofToSplit, @NonNull SwapOperation<T> swapOp) {
        log.debug("splitProofWithoutExplosion called");
        // The whole value of the chosen proof is split, not just the requested amount. The amount
        // only served to pick the proof.
        var split = splitService.withSmallestDenomination(proofToSplit.getAmount(), mintUtil);
        var proofs = TokenUtil.<T>toCashuProofList(List.of(proofToSplit));

        PostSwapRequest<T> postSwapRequest = new PostSwapRequest<>();
        postSwapRequest.setInputs(proofs);
        postSwapRequest.setBlindedMessages(createBlindedMessages(proofs, split));
        var tokenFromSplitProofs = swapOp.swap(postSwapRequest).getToken();

        // The wallet is changed only after the swap has returned. If the swap throws, the old
        // proof stays in the wallet and no new tokens are added.
        walletUtil.removeProofFromWallet(proofToSplit, swapOp.getUnit());

        // The unit stored with the new tokens comes from the swap result, not from
        // swapOp.getUnit(), which was used for the removal.
        var unit = tokenFromSplitProofs.getUnit();

        walletUtil.addTokens(toCashuTokens(tokenFromSplitProofs), unit);

        return tokenFromSplitProofs;
    }

    /**
     * Create a TokenV3 from a list of proofs for the given unit and mint
     * @param proofs the list of Proofs to create the TokenV3 from
     * @param unit the unit of the TokenV3
     * @param mintUrl the url of the mint
     * @return the TokenV3
     */
    public static <T extends Secret> TokenV3<T> createTokenV3(@NonNull List<Proof<T>> proofs, @NonNull String unit, @NonNull String mintUrl) {
        log.debug("createTokenV3 called");
        var token = new TokenV3<T>();
        token.setUnit(unit);

        var mintProof = new TokenV3.MintProof<T>();
        mintProof.setMint(mintUrl);
        // As in create, duplicate proofs collapse in the set, and the token holds exactly one mint
        // entry.
        mintProof.setProofs(new HashSet<>(proofs));

        token.addMintProof(mintProof);

        return token;
    }

    /**
     * Create BlindedMessages from a list of Proofs and a change map
     * @param proofs the list of Proofs to create the BlindedMessages from
     * @param change the change map to create the BlindedMessages from
     * @return the list of BlindedMessages
     */
    private List<BlindedMessage> createBlindedMessages(@NonNull List<Proof<T>> proofs, @NonNull Map<Integer, Integer> change) {
        // Each input proof gets blinded messages built from the same change map.
        // splitProofWithoutExplosion passes exactly one input.
        return proofs.stream()
                .flatMap(proof -> WalletUtil.createBlindMessageEntities(proof, change).stream())
                .collect(Collectors.toList());
    }

    /**
     * Get a CashuProof to split
     * @param tokenList the list of CashuTokens to get the proof from
     * @param amount the amount to split
     * @return the CashuProof to split
     */
    public static CashuProof getProofToSplit(@NonNull List<CashuToken> tokenList, @NonNull Integer amount) {
        log.debug("getProofToSplit called");
        List<CashuProof> allProofs = tokenList.stream()
                .flatMap(token -> token.getProofs().stream())
                .toList();

        // Only a proof strictly larger than the amount qualifies, and the one with the least
        // excess wins. For amount 5 and proofs 4, 5, 8 and 16, the 8 is picked (excess 3); the 5
        // is never chosen.
        CashuProof proofToSplit = allProofs.stream()
                .filter(proof -> proof.getAmount() > amount)
                .min(Comparator.comparingInt(proof -> proof.getAmount() - amount))
                .orElse(null);

        // No proof larger than the amount, including an empty token list, ends in this exception
        // rather than a null return.
        if (proofToSplit == null) {
            throw new IllegalStateException("No proof to split");
        }

        return proofToSplit;
    }

    /**
     * Add a proof to a TokenV3
     * @param tokenV3 the TokenV3 to add the proof to
     * @param proof the proof to add
     * @param mint the source mint
    */
    private void addProof(@NonNull TokenV3<T> tokenV3, @NonNull Proof<T> proof, @NonNull String mint) {
        // Mints are matched by exact string equality of the URL. Without a match, a new mint entry
        // holding just this proof is appended.
        tokenV3.getMintProofs().stream()
                .filter(mintProof -> mintProof.getMint().equals(mint))
                .findFirst()
                .ifPresentOrElse(mintProof -> mintProof.getProofs().add(proof),
                        () -> {
                            var mintProof = new TokenV3.MintProof<T>();
                            mintProof.setMint(mint);
                            mintProof.addProof(proof);
                            tokenV3.addMintProof(mintProof);
                        });
    }

    /**
     * Remove a proof from a TokenV3
     * @param tokenV3 the TokenV3 to remove the proof from
     * @param proof the proof to remove
     * @param mint the source mint
     */
    private void removeProof(@NonNull TokenV3<T> tokenV3, @NonNull Proof<T> proof, @NonNull String mint) {
        tokenV3.getMintProofs().stream()
                .filter(mintProof -> mintProof.getMint().equals(mint))
                .findFirst()
                .ifPresent(mintProof -> mintProof.getProofs().remove(proof));
    }

    /**
     * Compare two sets of proofs
     *  @param proofSet the set of proofs to compare against
     * @param walletProofs the set of proofs to compare with
     * @return true if the sets match, false otherwise
     */
    boolean compare(Set<Proof<T>> proofSet, Set<CashuProof> walletProofs) {
        // Every proof in proofSet must match some wallet proof, and extra wallet proofs are
        // ignored. An empty proofSet therefore yields true. The cost is proofSet size times
        // walletProofs size.
        return proofSet.stream().allMatch(proof -> walletProofs.stream()
                .anyMatch(p -> compare(proof, p)));
    }

}
