package xyz.lanlevio.nostr.cashu.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import nostr.base.Kind;
import nostr.base.Relay;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.SpendingHistory;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;
import nostr.event.tag.IdentifierTag;
import nostr.id.Identity;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.P2PKSecret;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.common.WellKnownSecret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.common.util.SecretFactory;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.cashu.crypto.util.Utils;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.config.RelayOptions;
import xyz.lanlevio.nostr.cashu.operation.SwapOperation;
import xyz.lanlevio.nostr.cashu.services.SplitService;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.services.impl.NostrEventService;

/**
 * The WalletUtil class provides utility methods for managing and manipulating CashuWallet and CashuProof objects.
 * It includes methods for creating blind message entities, finding proofs, calculating tokens from the wallet, and more.
 *
 * @param <T> the type of the Secret
 */
@Slf4j
@ToString
@EqualsAndHashCode
public class WalletUtil<T extends Secret> {
    @Getter
    private final CashuWallet wallet;
    @Getter
    private final MintUtil mintUtil;
    @Getter
    private final Identity identity;
    @Getter
    private final SplitService splitService;
    @Getter
    private final NostrCashuOptions options;
    /**
     * Tokens per unit that were taken out of the wallet for a spend and are waiting for commit or
     * restore.
     */
    @Getter
    private final Map<String, List<CashuToken>> pendingTokens = new ConcurrentHashMap<>();
    /**
     * Change tokens per unit that are already in the wallet. Commit and restore both only forget
     * them, as the swap that made them has already happened at the mint.
     */
    @Getter
    private final Map<String, List<CashuToken>> pendingChangeTokens = new ConcurrentHashMap<>();
    /**
     * Leftover proofs per unit that a spend has already swapped into change, so they are spent at
     * the mint. Restore leaves them out of the tokens it puts back.
     */
    private final Map<String, List<CashuProof>> pendingSwappedProofs = new ConcurrentHashMap<>();

    public WalletUtil(@NonNull CashuWallet wallet, @NonNull String unit, @NonNull String mintUrl, @NonNull Identity identity, @NonNull SplitService splitService) {
        this(wallet, new MintUtil(unit, mintUrl), identity, splitService, NostrCashuOptions.defaults());
    }

    public WalletUtil(@NonNull CashuWallet wallet, @NonNull Identity identity, @NonNull SplitService splitService) {
        this(wallet, null, identity, splitService, NostrCashuOptions.defaults());
    }

    public WalletUtil(@NonNull CashuWallet wallet, @NonNull Identity identity, @NonNull SplitService splitService, @NonNull NostrCashuOptions options) {
        this(wallet, null, identity, splitService, options);
    }

    public WalletUtil(@NonNull CashuWallet wallet, @NonNull String unit, @NonNull String mintUrl, @NonNull Identity identity, @NonNull SplitService splitService, @NonNull NostrCashuOptions options) {
        this(wallet, new MintUtil(unit, mintUrl), identity, splitService, options);
    }

    public WalletUtil(@NonNull CashuWallet wallet, MintUtil mintUtil, @NonNull Identity identity, @NonNull SplitService splitService) {
        this(wallet, mintUtil, identity, splitService, NostrCashuOptions.defaults());
    }

    /**
     * mintUtil may be null, as some constructors pass it. getKeysetId(), and every method that
     * calls it, then fails.
     */
    public WalletUtil(@NonNull CashuWallet wallet, MintUtil mintUtil, @NonNull Identity identity, @NonNull SplitService splitService, @NonNull NostrCashuOptions options) {
        this.wallet = wallet;
        this.mintUtil = mintUtil;
        this.identity = identity;
        this.splitService = splitService;
        this.options = options != null ? options : NostrCashuOptions.defaults();
    }

    /**
     * Creates a {@link BlindedMessage} object from a {@link Proof} object.
     *
     * @param proof The proof to create the blind message from.
     * @return The created blind message.
     */
    public static <S extends Secret> BlindedMessage createBlindMessageEntity(@NonNull Proof<S> proof) {
        log.debug("createBlindMessageEntity called");

        return new BlindedMessage(
                proof.getAmount(),
                KeysetId.fromString(proof.getKeySetId()),
                createBlindMessage(proof.getSecret().toBytes()),
                proof.getWitness());
    }

    /**
     * Creates a list of {@link BlindedMessage} objects from a list of {@link Proof} objects.
     *
     * @param proofs The list of proofs to create the blind messages from.
     * @return The list of created blind messages.
     */
    public static <S extends Secret> List<BlindedMessage> createBlindMessageEntities(@NonNull List<Proof<S>> proofs) {
        log.debug("createBlindMessageEntities called");

        List<BlindedMessage> result = new ArrayList<>();
        for (Proof<S> proof : proofs) {
            result.add(createBlindMessageEntity(proof));
        }

        return result;
    }

    /**
     * Creates a list of {@link BlindedMessage} objects from a {@link Proof} object and a change map.
     *
     * @param proof  The proof to create the blind messages from.
     * @param change The change map containing the denomination and count.
     * @return The list of created blind messages.
     */
    public static <S extends Secret> List<BlindedMessage> createBlindMessageEntities(@NonNull Proof<S> proof, @NonNull Map<Integer, Integer> change) {
        log.debug("createBlindMessageEntities called");

        int total = 0;
        List<BlindedMessage> result = new ArrayList<>();
        Set<Integer> denominations = change.keySet();
        for (int d : denominations) {
            Integer count = change.get(d);
            total += d * count;
        }
        if (total != proof.getAmount()) {
            throw new IllegalArgumentException("Total amount does not match proof amount");
        }

        for (Integer d : denominations) {
            Integer count = change.get(d);
            result.addAll(createBlindMessageEntities(proof, d, count));
        }

        return result;
    }

    /**
     * Initializes the wallet on the Nostr network by publishing the wallet event.
     *
     * @param <T>              The type of the Secret, which must extend {@link Secret}.
     * @param nostrEventService The NostrEventService instance used to interact with the Nostr network.
     */
    public static <T extends Secret> void createWalletEvent(@NonNull NostrEventService<T> nostrEventService) {
        log.debug("createWalletEvent called");

        // Broadcast the wallet initialization event to the relays
        nostrEventService.publishWalletEvent(NostrEventService.getRelays(nostrEventService.getWallet(), nostrEventService.getIdentity(), nostrEventService.getOptions()));
    }

    /**
     * Every message here is built from the same proof secret, witness and keyset. Only the
     * denomination comes from the argument.
     */
    private static <S extends Secret> List<BlindedMessage> createBlindMessageEntities(@NonNull Proof<S> proof, @NonNull Integer denomination, @NonNull Integer count) {
        if (proof.getAmount() % denomination != 0) {
            throw new IllegalArgumentException("Proof amount is not divisible by the denomination");
        }
        List<BlindedMessage> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(new BlindedMessage(
                    denomination,
                    KeysetId.fromString(proof.getKeySetId()),
                    createBlindMessage(proof.getSecret().toBytes()),
                    proof.getWitness()));
        }
        return result;
    }

    /**
     * Blinds a secret and returns the blinded message as a compressed {@link PublicKey}.
     *
     * @param secret The secret to blind.
     * @return The blinded message.
     */
    public static PublicKey createBlindMessage(byte[] secret) {
        log.debug("createBlindMessage called");

        byte[] b_ = BDHKEUtils.blindMessage(secret)[0];
        return PublicKey.fromBytes(normalizeToCompressedPublicKey(b_));
    }

    public static PublicKey createBlindMessage(byte[] secret, byte[] r) {
        log.debug("createBlindMessage called");
        byte[] b_ = BDHKEUtils.blindMessage(secret, r);
        return PublicKey.fromBytes(normalizeToCompressedPublicKey(b_));
    }

    /**
     * Accepts a 33-byte compressed key, a 65-byte key with prefix 0x04, a 64-byte X||Y pair, or
     * the ASCII text of any of these, and always returns 33 bytes starting with 0x02 or 0x03. Null
     * input and any other length end in IllegalArgumentException.
     */
    static byte[] normalizeToCompressedPublicKey(byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("Public key bytes cannot be null");
        }

        byte[] raw = input;

        // If the incoming payload looks like ASCII-encoded hex, decode it first.
        if (isHexAscii(raw)) {
            raw = Hex.decode(raw);
        }

        // Compressed key (already in the correct format)
        if (raw.length == 33 && (raw[0] == 0x02 || raw[0] == 0x03)) {
            return raw; // nothing to do
        }

        // Uncompressed with 0x04 prefix (65 bytes)
        if (raw.length == 65 && raw[0] == 0x04) {
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(raw, 1, x, 0, 32);
            System.arraycopy(raw, 33, y, 0, 32);
            return compress(x, y);
        }

        // Uncompressed raw X||Y (64 bytes)
        if (raw.length == 64) {
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(raw, 0, x, 0, 32);
            System.arraycopy(raw, 32, y, 0, 32);
            return compress(x, y);
        }

        throw new IllegalArgumentException("Unsupported public key format/length (" + raw.length + ")");
    }

    /**
     * True only for an even length whose every byte is an ASCII digit or letter. An odd length is
     * rejected because two characters make one byte.
     */
    private static boolean isHexAscii(byte[] data) {
        if (data.length % 2 != 0) {
            return false;
        }

        for (byte b : data) {
            int c = b & 0xFF;
            boolean isDigit = c >= '0' && c <= '9';
            boolean isLower = c >= 'a' && c <= 'z';
            boolean isUpper = c >= 'A' && c <= 'Z';
            if (!(isDigit || isLower || isUpper)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The prefix is the parity of the last byte of Y, taken as a big-endian number: for example
     * y[31] = 0x5A is even and gives 0x02, and 0x5B gives 0x03. Only X goes into the result.
     */
    private static byte[] compress(byte[] x, byte[] y) {
        byte prefix = (byte) ((y[31] & 0x01) == 0 ? 0x02 : 0x03);
        byte[] out = new byte[33];
        out[0] = prefix;
        System.arraycopy(x, 0, out, 1, 32);
        return out;
    }

    /**
     * Generates a blinding factor for a given secret.
     *
     * @param secret the secret for which to generate the blinding factor
     * @return the blinding factor as a byte array
     */
    public static <S extends Secret> byte[] getBlindingFactor(@NonNull S secret) {
        log.debug("getBlindingFactor called");

        return BDHKEUtils.blindMessage(secret.toBytes())[1];
    }

    /**
     * Finds a subset of CashuProof that matches a specific total amount using dynamic programming.
     *
     * @param allProofs the list of all proofs
     * @param totalAmount the target total amount
     * @return a subset of proofs with the exact total amount, or null if there is none
     */
    public static List<CashuProof> findProofsSubsetForTotalAmount(List<CashuProof> allProofs, int totalAmount) {
        log.debug("findProofsSubsetForTotalAmount called");

        Map<Integer, List<CashuProof>> dp = new HashMap<>();
        dp.put(0, new ArrayList<>()); // Initialize with sum 0 and an empty list of proofs

        for (CashuProof proof : allProofs) {
            // The loop reads the previous round's map and writes to a copy, so a proof added in
            // this round is never combined with itself.
            Map<Integer, List<CashuProof>> newDp = new HashMap<>(dp);
            for (Map.Entry<Integer, List<CashuProof>> entry : dp.entrySet()) {
                int newSum = entry.getKey() + proof.getAmount();
                // The first subset that reaches a sum is kept, so earlier proofs in the input win
                // ties.
                if (newSum <= totalAmount && !newDp.containsKey(newSum)) {
                    List<CashuProof> newList = new ArrayList<>(entry.getValue());
                    newList.add(proof);
                    newDp.put(newSum, newList);
                }
            }
            dp = newDp;
        }

        return dp.get(totalAmount);
    }

    /**
     * Throws when the proofs hold less than the amount. If every key of the split has a proof of
     * exactly that amount, the result is null. Otherwise it is the proof with the smallest amount
     * strictly above the request, or null if there is none. For example, amount 5 with split {4:1,
     * 1:1} and proofs 8, 4, 2 has no 1, so it returns 8. A proof equal to the amount is never
     * chosen.
     */
    public CashuProof findProofToSwap(@NonNull Integer amount, @NonNull List<CashuToken> tokens) {
        log.debug("findProofToSwap called");

        List<CashuProof> allProofs = tokens.stream()
                .flatMap(token -> token.getProofs().stream())
                .toList();

        Map<Integer, Integer> split = splitService.withSmallestDenomination(amount, mintUtil);
        Integer totalAmount = allProofs.stream().map(CashuProof::getAmount).reduce(0, Integer::sum);

        // A lambda cannot assign a local variable, so the missing flag is held in an
        // AtomicBoolean.
        AtomicBoolean missingProofFlag = new AtomicBoolean(false);

        if (totalAmount >= amount) {
            split.keySet().stream()
                    .sorted()
                    .forEach(denominationAmount -> {
                        CashuProof proofEntity = allProofs.stream()
                                .filter(p -> p.getAmount().equals(denominationAmount))
                                .findFirst()
                                .orElse(null);
                        if (proofEntity == null) {
                            missingProofFlag.set(true);
                        }
                    });

            return missingProofFlag.get()
                    ? allProofs.stream()
                        .filter(proof -> proof.getAmount() > amount)
                        .min(Comparator.comparingInt(proof -> proof.getAmount() - amount))
                        .orElse(null)
                    : null;
        } else {
            throw new IllegalStateException("Denomination not found");
        }
    }

    /**
     * Keeps tokens that have at least one proof in the current keyset (all tokens when the keyset
     * id is null), sorts them largest first and collects them until the running total reaches the
     * amount. For tokens 16, 8, 4, amount 10 gives [16] and amount 30 gives all three, totalling
     * 28. The result can therefore fall short, and callers must check its sum.
     */
    public List<CashuToken> getTokensFromWallet(@NonNull Integer amount) {
        log.debug("getTokensFromWallet called");

        String keySetId = getKeysetId();

        List<CashuToken> tokens = wallet.getTokens().stream()
                .filter(token -> token.getProofs().stream()
                        .anyMatch(proof -> keySetId == null || proof.getId().equals(keySetId)))
                .sorted(Comparator.comparingInt(CashuToken::calculateAmount).reversed())
                .toList();

        List<CashuToken> result = new ArrayList<>();
        int cumulativeAmount = 0;
        for (CashuToken token : tokens) {
            result.add(token);
            cumulativeAmount += token.calculateAmount();
            if (cumulativeAmount >= amount) {
                return result;
            }
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    public List<CashuProof> extractProofsFromWallet(@NonNull Integer amount) {
        log.debug("extractProofsFromWallet called");

        List<CashuToken> tokens = getTokensFromWallet(amount);

        if (tokens.isEmpty()) {
            throw new IllegalStateException("Not enough tokens to melt");
        }

        return extractProofsFromTokens(tokens, amount);
    }

    public List<CashuProof> extractProofsFromTokens(@NonNull List<CashuToken> tokenList, @NonNull Integer amount) {
        log.debug("extractProofsFromTokens called");

        List<CashuProof> allProofs = tokenList.stream()
                .flatMap(token -> token.getProofs().stream())
                .collect(Collectors.toList());


        return findProofsSubsetForTotalAmount(allProofs, amount);
    }

    /**
     * Looks for an exact subset first. If none exists, it splits through TokenUtil and retries
     * once, then throws. The proofs left over in the chosen tokens are swapped into change, and
     * the chosen tokens move to pending until commitPendingTokens or restorePendingTokens is
     * called.
     */
    public List<CashuProof> extractProofsFromTokens(@NonNull Integer amount, @NonNull SwapOperation<T> swapOperation) {
        log.debug("extractProofsFromTokens called");

        List<CashuToken> tokensToSpend = getTokensFromWallet(amount);

        if (tokensToSpend.isEmpty()) {
            throw new IllegalStateException("Not enough tokens to spend");
        }

        List<CashuProof> spentProofList = extractProofsFromTokens(tokensToSpend, amount);

        if (spentProofList == null) {
            TokenUtil<T> tokenUtil = new TokenUtil<>(wallet, mintUtil, identity, splitService, this);

            // The retry and the leftover calculation use the tokens that the split put into the
            // wallet, which hold the split proof's pieces.
            tokensToSpend = TokenUtil.toCashuTokens(tokenUtil.splitProof(amount, swapOperation));
            spentProofList = extractProofsFromTokens(tokensToSpend, amount);

            if (spentProofList == null) {
                throw new IllegalStateException("Not enough tokens to spend");
            }
        }

        List<CashuProof> unspentProofs = getUnspentProofs(tokensToSpend, spentProofList);

        rollOverTheUnspentProofs(unspentProofs, tokensToSpend, swapOperation);

        return spentProofList;
    }

    /**
     * Every leftover proof must come from the given tokens. This is checked before the swap, so a
     * mismatch throws without touching the mint or the wallet.
     */
    void rollOverTheUnspentProofs(@NonNull List<CashuProof> unspentProofs, @NonNull List<CashuToken> nostrTokenList, @NonNull SwapOperation<T> swapOperation) {
        unspentProofs.forEach(proof -> {
            if (nostrTokenList
                    .stream()
                    .flatMap(token -> token.getProofs().stream())
                    .noneMatch(p -> p.equals(proof))) {
                throw new IllegalStateException("Unspent proof not part of the tokens to melt");
            }
        });

        // With nothing left over there is nothing to swap; the spent tokens still go to pending.
        if (unspentProofs.isEmpty()) {
            markTokensPending(nostrTokenList, swapOperation.getUnit());
            return;
        }

        PostSwapRequest<T> postSwapRequest = new PostSwapRequest<>();
        List<Proof<T>> unspentCashuProofs = unspentProofs.stream()
            .map(proof -> TokenUtil.<T>toCashuProof(proof))
            .collect(Collectors.toList());
        postSwapRequest.setInputs(unspentCashuProofs);
        // The outputs mirror the inputs' amounts one to one; the swap sends them made anew, with
        // fresh secrets and blinding factors.
        postSwapRequest.setBlindedMessages(createBlindMessageEntities(unspentCashuProofs));
        // If the swap throws, none of the wallet updates below run, and the wallet and pending
        // maps stay as they were.
        TokenV3<T> unspentSwappedTokenV3 = swapOperation.swap(postSwapRequest).getToken();
        String unspentSwappedTokenV3Unit = unspentSwappedTokenV3.getUnit();
        List<CashuToken> changeTokens = TokenUtil.toCashuTokens(unspentSwappedTokenV3);
        // Change is added to the wallet and published before the spent tokens are taken out.
        // Restoring later keeps it, and leaves the swapped leftovers out.
        addTokens(changeTokens, unspentSwappedTokenV3Unit);
        trackChangeTokens(changeTokens, unspentProofs, unspentSwappedTokenV3Unit);
        // Spent tokens are keyed by the swap operation's unit and change by the swapped token's
        // unit. Commit and restore look both up under one unit.
        markTokensPending(nostrTokenList, swapOperation.getUnit());
    }

    /**
     * Tokens are appended to a per-unit list that tolerates concurrent adds, then removed from the
     * wallet under the wallet lock. No deletion event is published at this point.
     */
    private synchronized void markTokensPending(@NonNull List<CashuToken> tokens, @NonNull String unit) {
        pendingTokens.computeIfAbsent(unit, k -> new CopyOnWriteArrayList<>())
            .addAll(tokens);

        synchronized (wallet) {
            tokens.forEach(wallet::removeToken);
        }
    }

    private synchronized void trackChangeTokens(@NonNull List<CashuToken> tokens, @NonNull List<CashuProof> swappedProofs, @NonNull String unit) {
        pendingChangeTokens.computeIfAbsent(unit, k -> new CopyOnWriteArrayList<>())
            .addAll(tokens);
        pendingSwappedProofs.computeIfAbsent(unit, k -> new CopyOnWriteArrayList<>())
            .addAll(swappedProofs);
    }

    /**
     * Publishes deletions for the pending spent tokens and stops tracking the change, which stays
     * in the wallet, and the swapped proofs. A deletion that fails is only logged. This method,
     * restorePendingTokens and the methods that mark tokens pending are synchronized on this
     * object and so never overlap.
     */
    public synchronized void commitPendingTokens(@NonNull String unit) {
        List<CashuToken> toDelete = pendingTokens.remove(unit);

        if (toDelete != null) {
            deleteTokens(toDelete, unit);
        }

        pendingChangeTokens.remove(unit);
        pendingSwappedProofs.remove(unit);
    }

    /**
     * Puts the spent tokens back without the leftover proofs already swapped into change, and
     * keeps the change, touching only the local wallet. No Nostr event is published here.
     */
    public synchronized void restorePendingTokens(@NonNull String unit) {
        List<CashuToken> toRestore = pendingTokens.remove(unit);
        List<CashuProof> swapped = pendingSwappedProofs.remove(unit);

        if (toRestore != null) {
            synchronized (wallet) {
                toRestore.forEach(token -> {
                    if (swapped != null) {
                        token.getProofs().removeAll(swapped);
                    }
                    if (!token.getProofs().isEmpty()) {
                        wallet.addToken(token);
                    }
                });
            }
        }

        pendingChangeTokens.remove(unit);
    }

    /**
     * removeAll compares proofs with equals and drops every equal occurrence, not just one.
     */
    private static List<CashuProof> getUnspentProofs(List<CashuToken> nostrTokenList, List<CashuProof> spentProofs) {
        List<CashuProof> unspentProofs = new ArrayList<>(nostrTokenList
                .stream()
                .flatMap(token -> token.getProofs().stream())
                .collect(Collectors.toList()));

        unspentProofs.removeAll(spentProofs);
        return unspentProofs;
    }

    /**
     * Retrieves the public key of a specific keyset from the mint.
     *
     * @param keysetId the ID of the keyset
     * @param unit     the unit of the keyset
     * @param amount   the amount associated with the keyset
     * @param mintUrl  the URL of the mint
     * @return the public key of the keyset
     */
    public static PublicKey getPublicKey(@NonNull String keysetId, @NonNull String unit, @NonNull Integer amount, @NonNull String mintUrl) {
        log.debug("getPublicKey called");

        MintUtil mintUtil = new MintUtil(unit, mintUrl);
        List<KeySet> keySetList = mintUtil.getKeySetPublicKey(null)
                .execute()
                .getKeySets();

        for (KeySet ks : keySetList) {
            if (ks.getId().equals(keysetId)) {
                return ks.getKeys().get(amount);
            }
        }

        throw new IllegalStateException("Keyset not found");
    }

    /**
     * Retrieves the ID of the keyset associated with the given MintUtil.
     *
     * @param mintUtil the MintUtil object
     * @return the ID of the keyset
     */
    public static String getKeysetId(@NonNull MintUtil mintUtil) {
        log.debug("getKeysetId called");

        return mintUtil.getKeysetId();
    }

    /**
     * Retrieves the ID of the keyset.
     *
     * @return the ID of the keyset
     */
    public String getKeysetId() {
        log.debug("getKeysetId called");

        return this.mintUtil.getKeysetId();
    }

    /**
     * Creates a PostMintRequest object with the specified quote, amount, and public key.
     *
     * @param quote           the quote for the mint request
     * @param amount          the amount for the mint request
     * @param p2pkPublicKey   public key passed to the secret factory, may be null
     * @return the created PostMintRequest object
     */
    public PostMintRequest<T> createPostMintRequest(@NonNull String quote, @NonNull Integer amount, byte[] p2pkPublicKey) {
        log.debug("createPostMintRequest called");

        String keysetId = getKeysetId();
        Map<Integer, Integer> change = splitService.withAllDenominations(amount, mintUtil);

        return createPostMintRequest(quote, change, keysetId, p2pkPublicKey);
    }

    /**
     * Creates a PostMintRequest object with the specified quote, amount, MintUtil, and public key.
     *
     * @param quote           the quote for the mint request
     * @param amount          the amount for the mint request
     * @param mintUtil        the MintUtil object
     * @param p2pkPublicKey   public key passed to the secret factory, may be null
     * @param <S>             the type of the secret
     * @return the created PostMintRequest object
     */
    public static <S extends Secret> PostMintRequest<S> createPostMintRequest(@NonNull String quote, @NonNull Integer amount, @NonNull MintUtil mintUtil, byte[] p2pkPublicKey) {
        log.debug("createPostMintRequest called");

        String keysetId = WalletUtil.getKeysetId(mintUtil);
        Map<Integer, Integer> change = new DefaultSplitService().withAllDenominations(amount, mintUtil);

        return createPostMintRequest(quote, change, keysetId, p2pkPublicKey);
    }

    /**
     * Creates a PostMintRequest object with the specified quote, amount, unit, mint URL, and public key.
     *
     * @param quote           the quote for the mint request
     * @param amount          the amount for the mint request
     * @param unit            the unit for the mint request
     * @param mintUrl         the URL of the mint
     * @param p2pkPublicKey   public key passed to the secret factory, may be null
     * @param <S>             the type of the secret
     * @return the created PostMintRequest object
     */
    public <S extends Secret> PostMintRequest<S> createPostMintRequest(
            @NonNull String quote,
            @NonNull Integer amount,
            @NonNull String unit,
            @NonNull String mintUrl,
            byte[] p2pkPublicKey) {
        log.debug("createPostMintRequest called");

        MintUtil mintUtil = new MintUtil(unit, mintUrl);
        String keysetId = WalletUtil.getKeysetId(mintUtil);
        Map<Integer, Integer> change = new DefaultSplitService().withAllDenominations(amount, mintUtil);

        return createPostMintRequest(quote, change, keysetId, p2pkPublicKey);
    }

    /**
     * Creates a PostMintRequest object with the specified quote, blinded message, and public key.
     *
     * @param quote           the quote for the mint request
     * @param blindedMessage  the blinded message for the mint request
     * @param p2pkPublicKey   public key passed to the secret factory, may be null
     * @return the created PostMintRequest object
     */
    public PostMintRequest<T> createPostMintRequest(@NonNull String quote, @NonNull BlindedMessage blindedMessage, byte[] p2pkPublicKey) {
        log.debug("createPostMintRequest called");

        return createPostMintRequest(quote, blindedMessage.getAmount(), p2pkPublicKey);
    }

    /**
     * Deletes a token from the wallet.
     *
     * @param token the token to be deleted
     * @param unit the unit of the token
     */
    public void deleteToken(@NonNull CashuToken token, @NonNull String unit) {
        log.debug("deleteToken called");
        log.info(">>> Deleting token from wallet: {} sat(s) from {}", token.calculateAmount(), wallet.getBalance());

        NostrEventService<T> nostrEventService = new NostrEventService<>(wallet, identity, options);
        try {
            GenericEvent event = nostrEventService.publishDeletionEvent(token, unit);
            if (event != null) {
                nostrEventService.publishSpendingHistoryEvent(event, unit, SpendingHistory.Direction.SENT);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to delete token: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a proof from the wallet.
     * @param proof the proof to be deleted
     * @param unit the unit of the token
     */
    public void removeProofFromWallet(@NonNull CashuProof proof, @NonNull String unit) {
        log.debug("removeProofFromWallet called");

        CashuToken token = wallet.getTokens().stream()
                .filter(t -> t.getProofs().contains(proof))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Proof not found in wallet"));

        synchronized (wallet) {
            wallet.removeToken(token);
        }
        try {
            deleteToken(token, unit);
        } catch (RuntimeException e) {
            // The deletion was not published, so the token goes back into the wallet whole.
            synchronized (wallet) {
                wallet.addToken(token);
            }
            throw e;
        }
        // The proof is removed after the deletion is published, so the deletion refers to the
        // token with all its original proofs.
        token.getProofs().remove(proof);

        if (!token.getProofs().isEmpty()) {
            addToken(token, unit);
        }
    }

    /**
     * Adds a list of tokens to the wallet.
     *
     * @param tokens the list of tokens to be added
     * @param unit the unit of the tokens
     */
    public void addTokens(@NonNull List<CashuToken> tokens, @NonNull String unit) {
        log.debug("addTokens: count={}, unit={}", tokens.size(), unit);

        tokens.forEach(t -> addToken(t, unit));
    }

    public void addTokens(@NonNull List<CashuToken> tokens, @NonNull String unit, Map<String, RelayOptions> relays) {
        log.debug("addTokens: count={}, unit={}, relays={} \n", tokens.size(), unit, relays != null ? relays.size() : 0);

        tokens.forEach(t -> addToken(t, unit, relays));
    }

    /**
     * Deletes a list of tokens from the wallet.
     *
     * @param tokens the list of tokens to be deleted
     * @param unit the unit of the tokens
     */
    public void deleteTokens(@NonNull List<CashuToken> tokens, @NonNull String unit) {
        // A failure on one token is logged and the remaining tokens are still processed.
        log.debug("deleteTokens called");

        tokens.forEach(t -> {
            try {
                deleteToken(t, unit);
            } catch (Exception e) {
                log.warn("Failed to delete token: {}", e.getMessage());
            }
        });
    }

    /**
     * Adds a token to the wallet.
     *
     * @param token the token to be added
     * @param unit the unit of the token
     */
    public void addToken(@NonNull CashuToken token, @NonNull String unit) {
        addToken(token, unit, null);
    }

    /**
     * A token with a zero amount is skipped entirely: it is not added and no event is published.
     * Otherwise the token is added locally before publishing, so a publishing failure leaves it in
     * the wallet.
     */
    public void addToken(@NonNull CashuToken token, @NonNull String unit, Map<String, RelayOptions> relays) {
        log.debug("addToken called");
        log.info(">>> Adding token to wallet: {} sat(s) to {}", token.calculateAmount(), wallet.getBalance());

        if (token.calculateAmount() == 0) {
            return;
        }

        synchronized (wallet) {
            wallet.addToken(token);
        }

        NostrEventService<T> nostrEventService = new NostrEventService<>(wallet, identity, options);
        Map<String, String> relayMap = resolveRelayMap(unit, relays, nostrEventService);

        GenericEvent event = nostrEventService.publishTokenEvent(token, relayMap);
        nostrEventService.publishSpendingHistoryEvent(event, unit, SpendingHistory.Direction.RECEIVED, relayMap);
    }

    // Relays are taken from the given options, then the wallet's relays for the unit, then the configured options, then the service defaults.
    private Map<String, String> resolveRelayMap(String unit, Map<String, RelayOptions> relays, NostrEventService<T> nostrEventService) {
        // Explicitly given relays are used only when they yield at least one entry.
        Map<String, String> relayMap = new LinkedHashMap<>(NostrEventService.toRelayUriMap(relays));
        if (!relayMap.isEmpty()) {
            return relayMap;
        }

        Set<Relay> configured = wallet.getRelays(unit);
        if (configured != null && !configured.isEmpty()) {
            // Keyed by host. When two relays share a host, the first one is kept.
            relayMap.putAll(configured.stream()
                .collect(Collectors.toMap(
                    Relay::getHost,
                    Relay::getUri,
                    (existing, replacement) -> existing,
                    LinkedHashMap::new)));
        }
        if (!relayMap.isEmpty()) {
            return relayMap;
        }

        Map<String, String> optionRelays = options.relayUris();
        if (!optionRelays.isEmpty()) {
            relayMap.putAll(optionRelays);
            return relayMap;
        }

        relayMap.putAll(nostrEventService.getRelays());
        return relayMap;
    }

    /**
     * Extracts a CashuWallet from a GenericEvent.
     *
     * @param event the GenericEvent to extract the wallet from
     * @param identity the identity used to read the event content
     * @return the extracted CashuWallet
     */
    public static <T extends Secret> CashuWallet extractWallet(@NonNull GenericEvent event, @NonNull Identity identity) {
        log.debug("extractWallet called");

        if (Kind.WALLET.getValue() != event.getKind()) {
            throw new IllegalArgumentException("Event is not a wallet event");
        }

        CashuWallet wallet = new CashuWallet();
        NostrEventService<T> service = new NostrEventService<>(wallet, identity);
        String content = service.getContent(event);
        processWalletContent(wallet, content, false);
        processWalletTags(wallet, event);

        return wallet;
    }

    /**
     * The content must be a JSON array of [type, value] pairs. Entries that are not arrays, or
     * have fewer than two elements, are skipped. Content that is not an array is only logged, and
     * malformed JSON is rethrown as RuntimeException.
     */
    private static void processWalletContent(CashuWallet wallet, String content, boolean updateWalletBalance) {
        if (wallet == null) throw new IllegalStateException("wallet is null");

        try {
            JsonNode contentNode = new ObjectMapper().readTree(content);
            if (contentNode.isArray()) {
                for (JsonNode item : contentNode) {
                    if (item.isArray() && item.size() >= 2) {
                        String type = item.get(0).asText();
                        String value = item.get(1).asText();
                        switch (type) {
                            case "balance" -> processBalance(wallet, value, updateWalletBalance);
                            case "privkey" -> processPrivKey(wallet, value);

                            // Ignore unknown attributes without failing
                            default -> log.debug("Ignoring unknown wallet attribute '{}'", type);
                        }
                    }
                }
            } else {
                log.warn("Event content is not an array.");
            }
        } catch (JsonProcessingException e) {
            log.error("Error parsing wallet content: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private static void processWalletTags(CashuWallet wallet, GenericEvent event) {
        if (wallet == null) throw new IllegalStateException("wallet is null");

        // The unit is read before the relay tags because each relay is stored under that unit.
        var unit = getUnit(event);

        processDescriptionTag(wallet, event);
        processRelayTags(wallet, event, unit);
        processMintTags(wallet, event);
        processIdentifierTag(event, "d", (s) -> {
            wallet.setId(s);
        });
        processGenericTag(event, "name", (s) -> {
            wallet.setName(s);
        });
    }

    /**
     * Only the first tag with the code is used, and its first attribute is read. A matching tag
     * that is not a GenericTag throws ClassCastException.
     */
    private static void processGenericTag(GenericEvent event, String tagCode, Consumer<String> setter) {
        event.getTags().stream()
            .filter(tag -> tag.getCode().equals(tagCode))
            .map(GenericTag.class::cast)
            .findFirst()
            .ifPresent(genericTag -> setter.accept(genericTag.getAttributes().get(0).value().toString()));
    }

    /**
     * The "d" tag is cast to IdentifierTag, and its uuid becomes the wallet id.
     */
    private static void processIdentifierTag(GenericEvent event, String tagCode, Consumer<String> setter) {
        event.getTags().stream()
                .filter(tag -> tag.getCode().equals(tagCode))
                .map(IdentifierTag.class::cast)
                .findFirst()
                .ifPresent(tag -> setter.accept(tag.getUuid()));
    }

    private static void processBalance(CashuWallet wallet, String value, boolean updateWalletBalance) {
        if (updateWalletBalance) {
            wallet.setBalance(Integer.parseInt(value));
        }
    }

    private static void processPrivKey(CashuWallet wallet, String value) {
        wallet.setPrivateKey(value);
    }

    private static void processDescriptionTag(CashuWallet wallet, GenericEvent event) {
        event.getTags().stream()
            .filter(tag -> tag.getCode().equals("description"))
            .map(GenericTag.class::cast)
            .findFirst()
            .ifPresent(genericTag -> wallet.setDescription(genericTag.getAttributes().get(0).value().toString()));
    }

    private static void processRelayTags(CashuWallet wallet, GenericEvent event, String unit) {
        event.getTags().stream()
            .filter(tag -> tag.getCode().equals("relay"))
            .map(GenericTag.class::cast)
            .forEach(genericTag -> wallet.addRelay(unit, new Relay(genericTag.getAttributes().get(0).value().toString())));
    }

    private static void processMintTags(CashuWallet wallet, GenericEvent event) {
        event.getTags().stream()
            .filter(tag -> tag.getCode().equals("mint"))
            .map(GenericTag.class::cast)
            .forEach(genericTag -> wallet.getMints().add(new CashuMint(genericTag.getAttributes().get(0).value().toString())));
    }

    private static String getUnit(GenericEvent genericEvent) {
        return genericEvent.getTags().stream()
            .filter(tag -> tag.getCode().equals("unit"))
            .map(GenericTag.class::cast)
            .findFirst()
            .map(tag -> tag.getAttributes().get(0).value().toString())
            .orElseThrow(() -> new IllegalStateException("Unit tag missing in event " + genericEvent));
    }

    /**
     * Each count of a denomination produces one fresh secret. One counter runs across all
     * denominations, so the secret, blinding factor and blinded message for an output share an
     * index. For example, {8:1, 2:2} fills indices 0 to 2, in the map's iteration order. The
     * blinded messages carry no witness.
     */
    private static <S extends Secret> PostMintRequest<S> createPostMintRequest(@NonNull String quote, @NonNull Map<Integer, Integer> split, @NonNull String keysetId, byte[] p2pkPublicKey) {
        PostMintRequest<S> postMintRequest = new PostMintRequest<>();
        int counter = 0;
        for (Map.Entry<Integer, Integer> entry : split.entrySet()) {
            int splitAmount = entry.getKey();
            int splitCount = entry.getValue();

            for (int i = 0; i < splitCount; i++) {
                S secret = WalletUtil.<S>createSecret(p2pkPublicKey);
                byte[][] blindedMessage = BDHKEUtils.blindMessage(secret.toBytes());
                byte[] r = blindedMessage[1];
                PublicKey B_ = PublicKey.fromBytes(normalizeToCompressedPublicKey(blindedMessage[0]));
                // The blinded point is normalised to the compressed 33-byte form before being
                // wrapped.
                BlindedMessage bmsg = new BlindedMessage(splitAmount, KeysetId.fromString(keysetId), B_, null);

                postMintRequest.addSecret(secret, counter);
                postMintRequest.addBlindingFactor(r, counter);
                postMintRequest.addBlindMessage(bmsg, counter);

                counter++;
            }
        }

        postMintRequest.setQuoteId(quote);
        return postMintRequest;
    }

    private static <S extends Secret> S createSecret(byte[] p2pkPublicKey) {
        SecretFactory<S> secretFactory = new SecretFactory<>(p2pkPublicKey);
        return secretFactory.create();
    }

    /**
     * Secrets that are not WellKnownSecret get no witness (null). Otherwise the SHA-256 of the
     * blinded message bytes is signed with Schnorr and stored as hex. Checked exceptions are
     * rethrown unchecked.
     */
    @SneakyThrows
    static Witness signProofInputs(@NonNull Secret secret, @NonNull PublicKey blindedMessage, byte[] privateKey) {
        if (!(secret instanceof WellKnownSecret)) {
            return null;
        }

        byte[] data = blindedMessage.toBytes();
        byte[] signature = Schnorr.sign(Utils.sha256(data), privateKey);

        Witness witness = new Witness();
        witness.addSignature(Hex.toHexString(signature));

        return witness;
    }

    /**
     * Returns a flag only when the sigflag tag has exactly one value that names SIG_INPUTS or
     * SIG_ALL. In every other case, including a secret that is not WellKnownSecret, it returns
     * null.
     */
    static P2PKSecret.SignatureFlag getSignatureFlag(@NonNull Secret secret) {
        if (secret instanceof WellKnownSecret wellKnownSecret) {
            WellKnownSecret.Tag tag = wellKnownSecret
                .getTags()
                .stream()
                .filter(t -> t.getKey().equals(P2PKSecret.P2PKTag.sigflag.name()))
                .findFirst()
                .orElse(null);

            if (tag != null && tag.getValues() != null && !tag.getValues().isEmpty()) {
                List<Object> values = tag.getValues();
                if (values.size() == 1) {
                    String value = values.get(0).toString();
                    if (value.equals(P2PKSecret.SignatureFlag.SIG_INPUTS.name())) {
                        return P2PKSecret.SignatureFlag.SIG_INPUTS;
                    } else if (value.equals(P2PKSecret.SignatureFlag.SIG_ALL.name())) {
                        return P2PKSecret.SignatureFlag.SIG_ALL;
                    }
                }
            }
        }

        return null;
    }

}
