package xyz.lanlevio.nostr.cashu.operation;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.PaymentMethod;

/**
 * Base class for all Cashu operations
 * This class is used to set the common properties for all operations
 */
@AllArgsConstructor
@Setter
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Slf4j
public abstract class BaseOperation {

    private PaymentMethod paymentMethod;
    private String mintUrl;
    private String unit;

    public BaseOperation(@NonNull PaymentMethod paymentMethod, @NonNull String unit) {
        log.debug("BaseOperation called");
        this.paymentMethod = paymentMethod;
        this.unit = unit;
    }

}
