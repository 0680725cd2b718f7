/*
 * Mints ecash tokens against a quote. The public mint asks the minting service whether the quote
 * is paid, gets a request from WalletUtil and sends it. It then unblinds each blind signature into
 * a proof, checks that the total matches the requested amount, and adds witnesses or secret data.
 * Last, it wraps the proofs in a TokenV3 and stores it in the wallet. The package-private mint
 * fills the proofs field, and the public mint reads it back through getProofs(). Each service call
 * and unblinding step runs on the executor and is joined, so every method blocks until its result
 * is ready.
 */
package xyz.lanlevio.nostr.cashu.operation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.P2PKSecret;
import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.PrivateKey;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.common.WellKnownSecret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.crypto.util.Utils;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.wallet.proto.tasks.UnblindSignatureTask;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.MintUtil;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.MintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultMintingService;

/**
 * Represents an operation to mint an ecash tokens
 */
@EqualsAndHashCode(callSuper = true)
@Setter
@Getter
@NoArgsConstructor
@ToString
@Slf4j
public class MintOperation<T extends Secret> extends BaseOperation {

    /**
     * All remote calls and unblinding tasks run on this executor. The full constructor replaces
     * this default with the one it is given.
     */
    private AsyncExecutor executor = new DefaultAsyncExecutor();
    private MintingService<T> mintingService;
    private List<Proof<T>> proofs;
    private TokenV3<T> token;

    /**
     * Builds a DefaultMintingService from the same payment method and mint URL, so the service and
     * this operation always talk to the same mint.
     */
    public MintOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull String unit) {
        this(paymentMethod, mintUrl, unit, new DefaultAsyncExecutor(), new DefaultMintingService<>(paymentMethod, mintUrl));
    }

    public MintOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull String unit,
                         @NonNull AsyncExecutor executor) {
        this(paymentMethod, mintUrl, unit, executor, new DefaultMintingService<>(paymentMethod, mintUrl));
    }

    public MintOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull String unit,
                         @NonNull AsyncExecutor executor, @NonNull MintingService<T> mintingService) {
        // Unit and mint URL stored here are used later to look up keyset public keys and to build
        // the token.
        super(paymentMethod, mintUrl, unit);
        this.executor = executor;
        this.mintingService = mintingService;
    }


    /**
     * Gets a mint quote from the mint
     *
     * @param postMintQuoteRequest The request
     */
    public PostMintQuoteResponse quote(@NonNull PostMintQuoteRequest postMintQuoteRequest) {
        log.debug("quote called");
        log.debug("quote({})", postMintQuoteRequest);

        PostMintQuoteResponse postMintQuoteResponse;
        try {
            // join() wraps a task failure in CompletionException. The catch unwraps it so callers
            // see the original RuntimeException or Error; a checked cause, or no cause at all,
            // becomes an IllegalStateException.
            postMintQuoteResponse = executor.execute(() -> mintingService.quote(postMintQuoteRequest)).join();
        } catch (CompletionException ex) {
            log.error("Failed to execute mint quote", ex.getCause());
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            } else if (cause instanceof Error error) {
                throw error;
            } else if (cause != null) {
                throw new IllegalStateException("Failed to execute mint quote", cause);
            } else {
                throw new IllegalStateException("Failed to execute mint quote", ex);
            }
        }

        // A task that completes normally with a null result still counts as a failed quote.
        if (postMintQuoteResponse == null)
            throw new IllegalStateException("Quote not received");

        return postMintQuoteResponse;
    }

    /**
     * Attempts to mint tokens
     *
     * @param postMintRequest The request
     */
    MintOperation<T> mint(@NonNull PostMintRequest<T> postMintRequest) {
        log.debug("execute called");
        log.info("execute({})", postMintRequest);

        PostMintResponse mintResponse;
        try {
            // Unwraps failures as in quote, except that a checked or missing cause becomes a plain
            // RuntimeException.
            mintResponse = executor.execute(() -> mintingService.mint(postMintRequest)).join();
        } catch (CompletionException ex) {
            log.error("Failed to mint tokens", ex.getCause());
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException("Failed to mint tokens", cause);
        }
        if (mintResponse == null)
            throw new IllegalStateException("Mint response not received");

        log.info("mint mintResponse: {}", mintResponse);

        // Calls the overload that unblinds the response, not the public getter.
        proofs = getProofs(postMintRequest, mintResponse);
        return this;
    }

    /**
     * Pairs the i-th blind signature with the i-th secret and blinding factor, so all three lists
     * must line up by index. For example, 3 signatures against 2 secrets throws before any
     * unblinding starts.
     */
    List<Proof<T>> getProofs(PostMintRequest<T> postMintRequest, PostMintResponse mintResponse) {
        List<BlindSignature> signatures = mintResponse.getBlindSignatures();
        if (signatures.size() != postMintRequest.getSecrets().size()) {
            throw new IllegalStateException("Secrets size does not match signatures size");
        }

        if (signatures.size() != postMintRequest.getBlindingFactors().size()) {
            throw new IllegalStateException("Blinding factors size does not match signatures size");
        }

        List<Proof<T>> result = new ArrayList<>();
        for (int i = 0; i < signatures.size(); i++) {
            // (C_) blind signature from the mint
            BlindSignature C_ = signatures.get(i);
            T secret = postMintRequest.getSecret(i); // (x) the secret of this proof
            // Turns the stored blinding-factor bytes into the scalar r that unblinding needs.
            BigInteger r = Utils.bigIntFromBytes(postMintRequest.getBlindingFactor(i)); // (r) the blinding factor used to (blind) the secret
            KeysetId keySetId = C_.getKeySetId(); // keyset id
            int amount = C_.getAmount(); // amount of the blind signature and proof
            // (K) public key for this amount
            PublicKey K = WalletUtil.getPublicKey(keySetId.toString(), getUnit(), amount, getMintUrl());
            var unblindSignatureTask = new UnblindSignatureTask<T>(C_, r, K, secret);
            Proof<T> proof;
            try {
                // Each unblinding is joined before the next one starts, so the result keeps the
                // order of the signatures. A failure becomes an IllegalStateException carrying the
                // whole CompletionException.
                proof = executor.execute(unblindSignatureTask::execute).join();
            } catch (CompletionException ex) {
                log.error("Failed to unblind signature", ex.getCause());
                throw new IllegalStateException("Failed to unblind signature", ex);
            }
            result.add(proof);
        }
        return result;
    }

    /**
     * Attempts to mint tokens
     *
     * @param quote The mint quote
     */
    public MintOperation<T> mint(int amount,
                                 @NonNull PostMintQuoteResponse quote,
                                 @NonNull WalletUtil<T> walletUtil,
                                 byte[] p2pkPublicKey,
                                 PrivateKey privateKey) {
        log.debug("mint called");

        // Asks the mint for the quote's current state by id instead of trusting the paid flag on
        // the caller's object. This call has no catch, so a failure here surfaces as a
        // CompletionException.
        PostMintQuoteResponse postMintQuoteResponse = executor.execute(() -> mintingService.checkQuote(quote.getQuoteId())).join();
        if (!postMintQuoteResponse.isPaid())
            throw new IllegalStateException("Quote has not been paid");


        // WalletUtil supplies the secrets and blinding factors for the amount; p2pkPublicKey may
        // be null here.
        PostMintRequest<T> postMintRequest = walletUtil.createPostMintRequest(quote.getQuoteId(), amount, p2pkPublicKey);
        // Sets the proofs field as a side effect, so getProofs() on the next line returns the
        // freshly unblinded proofs.
        mint(postMintRequest);
        List<Proof<T>> mintedProofs = getProofs();
        if (mintedProofs == null || mintedProofs.isEmpty()) {
            throw new IllegalStateException("No proofs minted");
        }

        // For a requested amount of 13, proofs of 8, 4 and 1 pass. Proofs of 8 and 4 sum to 12 and
        // throw, so the wallet is left unchanged.
        int totalMinted = mintedProofs.stream().mapToInt(Proof::getAmount).sum();
        if (totalMinted != amount) {
            throw new IllegalStateException("Minted amount does not match requested amount");
        }
        // mintedProofs is a read-only view, but the proofs in it can still be changed. Witnesses
        // and secret data are set here, before the token is built, so the token carries them.
        processMintedProofs(p2pkPublicKey, privateKey, mintedProofs);
        TokenV3<T> token = TokenUtil.createTokenV3(mintedProofs, getUnit(), getMintUrl());
        // Tokens reach the wallet only after the quote, count and amount checks and proof
        // processing have all passed.
        walletUtil.addTokens(TokenUtil.toCashuTokens(token), token.getUnit());
        proofs = mintedProofs;
        this.token = token;
        return this;
    }

    /**
     * A proof whose secret has a signature flag needs privateKey, and a WellKnownSecret needs
     * p2pkPublicKey. A proof may need both, or neither, in which case either may be null. The
     * first proof missing a required value throws.
     */
    static <T extends Secret> void processMintedProofs(byte[] p2pkPublicKey, PrivateKey privateKey, List<Proof<T>> mintedProofs) {
        mintedProofs.forEach(proof -> {
            Secret secret = proof.getSecret();
            // A non-null flag means the secret asks for a signature, so a witness has to be made
            // from privateKey.
            P2PKSecret.SignatureFlag signatureFlag = MintUtil.getSignatureFlag(secret);
            if (signatureFlag != null) {
                if (privateKey == null) {
                    throw new IllegalArgumentException("Private key is required");
                }

                Witness witness = MintUtil.signProofInputs(secret, privateKey.toBytes());
                proof.setWitness(witness);
            }

            // A WellKnownSecret gets the P2PK public key as its secret data, which is checked
            // separately from the signature flag. One proof can therefore need both values.
            if (secret instanceof WellKnownSecret) {
                if (p2pkPublicKey == null) {
                    throw new IllegalArgumentException("P2PKH public key is required");
                }
                proof.setSecretData(p2pkPublicKey);
            }

        });
    }

    /**
     * Gets the minted proofs
     *
     * @return The proofs
     */
    public List<Proof<T>> getProofs() {
        // Returns null before any mint has run, and otherwise a read-only view, so callers cannot
        // add or remove proofs.
        return proofs == null ? null : Collections.unmodifiableList(proofs);
    }

    /**
     * Gets the minted token
     *
     * @return The minted token
     */
    public TokenV3<T> getToken() {
        // Null until the public mint finishes. A mint that fails leaves the token from the
        // previous mint, if there was one.
        return token;
    }

}
