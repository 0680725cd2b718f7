/*
 * Unchecked exception that records the mint URL and payment method a failed swap call used, along
 * with the message and cause; Lombok's @Getter exposes both fields.
 */
package xyz.lanlevio.nostr.cashu.wallet.service;

import lombok.Getter;
import xyz.lanlevio.cashu.common.PaymentMethod;

/**
 * Exception thrown when a swap operation fails.
 */
@Getter
public class SwapException extends RuntimeException {
    private final String mintUrl;
    private final PaymentMethod paymentMethod;

    public SwapException(String mintUrl, PaymentMethod paymentMethod, String message, Throwable cause) {
        super(message, cause);
        this.mintUrl = mintUrl;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Supplies a fixed generic message for callers that only have a cause to report.
     */
    public SwapException(String mintUrl, PaymentMethod paymentMethod, Throwable cause) {
        this(mintUrl, paymentMethod, "Swap operation failed", cause);
    }
}
