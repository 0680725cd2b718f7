/*
 * Stand-in for the Nostr library's tag attribute: one value of a generic tag, read by the SDK
 * through value().
 */
package nostr.base;

public record ElementAttribute(String name, Object value) {
}
