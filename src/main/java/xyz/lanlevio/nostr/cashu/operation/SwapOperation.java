package xyz.lanlevio.nostr.cashu.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.event.entities.CashuWallet;
import nostr.id.Identity;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.PrivateKey;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.services.SplitService;
import xyz.lanlevio.nostr.cashu.services.impl.DefaultSplitService;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.MintUtil;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;
import xyz.lanlevio.nostr.cashu.wallet.service.MintingService;
import xyz.lanlevio.nostr.cashu.wallet.service.SwappingService;

/**
 * Operation that swaps proofs at the mint for new proofs in the denominations of the request's
 * outputs.
 *
 * @param <T> The Secret type that extends {@link Secret}.
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class SwapOperation<T extends Secret> extends BaseOperation implements SendOperation {

    private byte[] p2pkPublicKey;
    private PrivateKey privateKey;
    private AsyncExecutor executor;
    private MintOperation<T> mintOperation;
    private SwappingService<T> swappingService;
    /**
     * Starts as an empty synchronized list, which is what getProofs() returns before any swap.
     * swap() replaces it outright with the list of the new proofs.
     */
    private List<Proof<T>> proofs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so a thread calling getToken() sees the token written by whichever thread ran
     * swap().
     */
    private volatile TokenV3<T> token;
    /**
     * Options of the wallet that the swap's mint publishes through; set the caller's own to reach
     * its relays.
     */
    private NostrCashuOptions options = NostrCashuOptions.defaults();

    /**
     * Constructs a SwapOperation with the specified minting service and default settings.
     *
     * @param mintingService  The service to handle minting operations. Must not be null.
     * @param swappingService The service to handle swapping operations. Must not be null.
     */
    public SwapOperation(@NonNull PaymentMethod paymentMethod, @NonNull String unit,
                         @NonNull MintingService<T> mintingService,
                         @NonNull SwappingService<T> swappingService) {
        // The mint URL is left null here, so the WalletUtil built in swap() gets a null mint URL.
        this(paymentMethod, null, unit, null, null, new DefaultAsyncExecutor(), mintingService, swappingService);
    }

    /**
     * Constructs a SwapOperation with the specified parameters.
     *
     * @param paymentMethod   The payment method associated with the operation. Must not be null.
     * @param unit            The unit of currency or token. Must not be null.
     * @param p2pkPublicKey   The P2PK public key.
     * @param privateKey      The private key for signing operations.
     * @param mintingService  The service to handle minting operations. Must not be null.
     * @param swappingService The service to handle swapping operations. Must not be null.
     */
    public SwapOperation(@NonNull PaymentMethod paymentMethod, @NonNull String unit,
                         byte[] p2pkPublicKey, PrivateKey privateKey,
                         @NonNull MintingService<T> mintingService,
                         @NonNull SwappingService<T> swappingService) {
        this(paymentMethod, null, unit, p2pkPublicKey, privateKey, new DefaultAsyncExecutor(), mintingService, swappingService);
    }

    /**
     * Constructs a SwapOperation with the specified parameters.
     *
     * @param paymentMethod   The payment method associated with the operation. Must not be null.
     * @param mintUrl         The URL of the mint service. Must not be null.
     * @param unit            The unit of currency or token. Must not be null.
     * @param mintingService  The service to handle minting operations. Must not be null.
     * @param swappingService The service to handle swapping operations. Must not be null.
     */
    public SwapOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull String unit,
                         @NonNull MintingService<T> mintingService,
                         @NonNull SwappingService<T> swappingService) {
        this(paymentMethod, mintUrl, unit, null, null, new DefaultAsyncExecutor(), mintingService, swappingService);
    }

    /**
     * Constructs a SwapOperation with the specified parameters.
     *
     * @param paymentMethod   The payment method associated with the operation. Must not be null.
     * @param mintUrl         The URL of the mint service. Must not be null.
     * @param unit            The unit of currency or token. Must not be null.
     * @param p2pkPublicKey   The P2PK public key.
     * @param privateKey      The private key for signing operations.
     * @param mintingService  The service to handle minting operations. Must not be null.
     * @param swappingService The service to handle swapping operations. Must not be null.
     */
    public SwapOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull String unit,
                         byte[] p2pkPublicKey, PrivateKey privateKey,
                         @NonNull MintingService<T> mintingService,
                         @NonNull SwappingService<T> swappingService) {
        this(paymentMethod, mintUrl, unit, p2pkPublicKey, privateKey, new DefaultAsyncExecutor(), mintingService, swappingService);
    }

    /**
     * Constructs a SwapOperation with the specified parameters.
     *
     * @param paymentMethod   The payment method associated with the operation. Must not be null.
     * @param mintUrl         The URL of the mint service.
     * @param unit            The unit of currency or token. Must not be null.
     * @param p2pkPublicKey   The P2PK public key.
     * @param privateKey      The private key for signing operations.
     * @param executor        The executor for asynchronous operations. Must not be null.
     * @param mintingService  The service to handle minting operations. Must not be null.
     * @param swappingService The service to handle swapping operations. Must not be null.
     */
    public SwapOperation(@NonNull PaymentMethod paymentMethod, String mintUrl, @NonNull String unit,
                         byte[] p2pkPublicKey, PrivateKey privateKey,
                         @NonNull AsyncExecutor executor,
                         @NonNull MintingService<T> mintingService,
                         @NonNull SwappingService<T> swappingService) {
        // Only this constructor accepts a null mintUrl. The shorter unit-only constructors rely on
        // that to pass null through.
        super(paymentMethod, mintUrl, unit);
        this.p2pkPublicKey = p2pkPublicKey;
        this.privateKey = privateKey;
        this.executor = executor;
        // The inner mint operation reuses this executor and the same payment method, mint URL and
        // unit, so both steps run the same way.
        this.mintOperation = new MintOperation<>(paymentMethod, mintUrl, unit, executor, mintingService);
        this.swappingService = swappingService;
    }

    /**
     * Executes the swap operation.
     *
     * @param postSwapRequest The request object containing parameters for the swap operation.
     * @return The current instance of SwapOperation with updated state.
     */
    public SwapOperation<T> swap(@NonNull PostSwapRequest<T> postSwapRequest) {

        log.debug("execute called");

        // The new proofs take the denominations of the swap's outputs, e.g. a split into {1:8}.
        Map<Integer, Integer> outputs = postSwapRequest.getBlindedMessages().stream()
                .collect(Collectors.groupingBy(BlindedMessage::getAmount, LinkedHashMap::new, Collectors.summingInt(m -> 1)));
        SplitService outputSplit = new DefaultSplitService() {
            @Override
            public Map<Integer, Integer> withAllDenominations(@NonNull Integer total, @NonNull MintUtil mintUtil) {
                return outputs;
            }
        };

        // Each swap builds a fresh empty wallet and a newly generated random identity, so no
        // wallet state carries over between calls.
        WalletUtil<T> walletUtil = new WalletUtil<>(
                new CashuWallet(),
                this.getUnit(),
                this.getMintUrl(),
                Identity.generateRandomIdentity(),
                outputSplit,
                this.options
        );

        // The outputs sent are made anew in those denominations, each with a fresh secret and a
        // kept blinding factor, so that the mint's signatures unblind into the new proofs. The
        // total is that of the outputs, e.g. 8 + 4 + 1 gives 13; a swap sends no quote.
        int amount = postSwapRequest.getBlindedMessages().stream().mapToInt(BlindedMessage::getAmount).sum();
        PostMintRequest<T> outputRequest = walletUtil.createPostMintRequest("", amount, this.p2pkPublicKey);
        PostSwapResponse postSwapResponse = requestSwap(new PostSwapRequest<>(postSwapRequest.getInputs(), outputRequest.getBlindedMessages()));
        PostMintResponse signatures = new PostMintResponse();
        signatures.setBlindSignatures(postSwapResponse.getBlindSignatures());
        List<Proof<T>> swappedProofs = this.mintOperation.getProofs(outputRequest, signatures);

        // The key and public key may be null when one of the shorter constructors was used. They
        // are passed through as given.
        MintOperation.processMintedProofs(this.p2pkPublicKey, this.privateKey, swappedProofs);
        // These values overwrite any result from an earlier swap() on this instance.
        this.proofs = swappedProofs;
        this.token = TokenUtil.createTokenV3(swappedProofs, getUnit(), getMintUrl());
        // The new token is also kept in the swap's own wallet, and published from there.
        walletUtil.addTokens(TokenUtil.toCashuTokens(this.token), getUnit());

        return this;
    }

    /**
     * Retrieves the proofs generated during the swap.
     *
     * @return A list of proofs.
     */
    public List<Proof<T>> getProofs() {
        // Never returns null. Falls back to an empty list if the mint operation supplied none.
        return proofs != null ? proofs : Collections.emptyList();
    }

    /** @return the token */
    public TokenV3<T> getToken() {
        // The token is set only by a completed swap(). Until then this throws rather than
        // returning null.
        if(this.token != null) {
            return this.token;
        }
        throw new IllegalStateException("Token is not available. Call swap() before calling getToken().");
    }

    /**
     * Sends the swap request to the mint through the executor.
     *
     * @param postSwapRequest The request object containing parameters for the swap.
     * @return The response from the swap operation.
     */
    private PostSwapResponse requestSwap(@NonNull PostSwapRequest<T> postSwapRequest) {

        log.debug("swap called");
        log.info("swap({})", postSwapRequest);

        // Blocks the calling thread until the executor delivers the mint's reply, so swap() is
        // synchronous despite the executor.
        PostSwapResponse postSwapResponse = executor.execute(() -> swappingService.swap(postSwapRequest))
                .join();

        if (postSwapResponse == null) {
            throw new IllegalStateException("Post swap response not received");
        }

        log.info("swap response: {}", postSwapResponse);

        return postSwapResponse;
    }
}
