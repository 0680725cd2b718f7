/*
 * Stand-in for the Nostr library's EventEncodingException: a Nostr message or event that cannot be
 * encoded or decoded.
 */
package nostr.event.json.codec;

public class EventEncodingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EventEncodingException(String message) {
        super(message);
    }

    public EventEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
