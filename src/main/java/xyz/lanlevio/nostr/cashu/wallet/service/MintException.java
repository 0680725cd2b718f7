/*
 * Unchecked exception that records the mint URL and payment method a failed mint call used, along
 * with the message and cause; Lombok's @Getter exposes both fields.
 */
package xyz.lanlevio.nostr.cashu.wallet.service;

import lombok.Getter;
import xyz.lanlevio.cashu.common.PaymentMethod;

/**
 * Exception thrown when a mint operation (quote or token minting) fails.
 */
@Getter
public class MintException extends RuntimeException {
    private final String mintUrl;
    private final PaymentMethod paymentMethod;

    public MintException(String mintUrl, PaymentMethod paymentMethod, String message, Throwable cause) {
        super(message, cause);
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Supplies a fixed generic message for callers that only have a cause to report.
     */
    public MintException(String mintUrl, PaymentMethod paymentMethod, Throwable cause) {
        this(mintUrl, paymentMethod, "Mint operation failed", cause);
    }
}
