/*
 * Stand-in for the Cashu library's PaymentMethod: the NUT-04/05 payment methods the SDK uses.
 */
package xyz.lanlevio.cashu.common;

public enum PaymentMethod {
    BOLT11
}
