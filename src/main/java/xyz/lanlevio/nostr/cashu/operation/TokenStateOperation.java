package xyz.lanlevio.nostr.cashu.operation;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.nostr.cashu.util.AsyncExecutor;
import xyz.lanlevio.nostr.cashu.util.DefaultAsyncExecutor;
import xyz.lanlevio.nostr.cashu.wallet.service.TokenStateService;
import xyz.lanlevio.nostr.cashu.wallet.service.impl.DefaultTokenStateService;

/**
 * This class provides an operation to check the state of tokens.
 * It extends {@link BaseOperation}.
 */
@Slf4j
public class TokenStateOperation extends BaseOperation {

    private AsyncExecutor executor;
    private TokenStateService tokenStateService;

    /**
     * Constructs a new {@code TokenStateOperation} instance with default settings.
     *
     * @param paymentMethod the payment method to be used for the operation
     * @param mintUrl the URL of the mint service
     */
    public TokenStateOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl) {
        // The default state service is bound to the same mintUrl as this operation.
        this(paymentMethod, mintUrl, new DefaultAsyncExecutor(), new DefaultTokenStateService(mintUrl));
    }

    /**
     * Constructs a new {@code TokenStateOperation} instance with a custom executor.
     *
     * @param paymentMethod the payment method to be used for the operation
     * @param mintUrl the URL of the mint service
     * @param executor the asynchronous executor to be used for operations
     */
    public TokenStateOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull AsyncExecutor executor) {
        // Only the executor is replaced. The state service is still the default one built from
        // mintUrl.
        this(paymentMethod, mintUrl, executor, new DefaultTokenStateService(mintUrl));
    }

    /**
     * Constructs a new {@code TokenStateOperation} instance with a custom executor and token state service.
     *
     * @param paymentMethod the payment method to be used for the operation
     * @param mintUrl the URL of the mint service
     * @param executor the asynchronous executor to be used for operations
     * @param tokenStateService the service to manage token states
     */
    public TokenStateOperation(@NonNull PaymentMethod paymentMethod, @NonNull String mintUrl, @NonNull AsyncExecutor executor, @NonNull TokenStateService tokenStateService) {
        // No unit is passed, because a state check is not tied to a unit.
        super(paymentMethod, mintUrl, null);
        this.executor = executor;
        this.tokenStateService = tokenStateService;
    }

    /**
     * Checks the state of a list of secrets through the executor.
     *
     * @param secrets a list of {@link Secret} objects to be checked
     * @return a {@link PostCheckStateResponse} containing the state of the secrets
     * @throws IllegalStateException if the proofs' states are not received
     */
    public PostCheckStateResponse check(@NonNull List<Secret> secrets) {

        // The secrets keep their input order in the request. An empty list is still sent as a
        // request with no secrets.
        log.debug("checkState called");

        // Convert secrets to HashToCurveSecrets and create a list
        List<HashToCurveSecret> hashToCurveSecrets = secrets.stream().map(HashToCurveSecret::new).collect(Collectors.toList());

        // Create a PostCheckStateRequest
        PostCheckStateRequest postCheckStateRequest = new PostCheckStateRequest(hashToCurveSecrets);

        // Run the check through the executor and wait for the result
        PostCheckStateResponse postCheckStateResponse = executor.execute(() -> tokenStateService.check(postCheckStateRequest)).join();

        // Fail if no response was received
        if (postCheckStateResponse == null) {
            // Only a null response reaches this check. An exception thrown by the service surfaces
            // from join() instead.
            throw new IllegalStateException("Proofs' states not received");
        }

        // The response is returned exactly as the service produced it, with no check that it
        // covers every secret sent.
        return postCheckStateResponse;
    }
}
