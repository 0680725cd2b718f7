/*
 * Stand-in for the Nostr library's base tag: a NIP-01 tag, written as a JSON array
 * [code, value, ...] and read back into the typed tag the SDK casts to.
 */
package nostr.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import nostr.event.tag.AddressTag;
import nostr.event.tag.EventTag;
import nostr.event.tag.GenericTag;
import nostr.event.tag.IdentifierTag;
import nostr.event.tag.PubKeyTag;
import nostr.event.tag.ReferenceTag;

public abstract class BaseTag {

    /** The tag's name, the first element of its array. */
    public abstract String getCode();

    /** The elements after the code. */
    public abstract List<String> toValues();

    /** The whole tag array: the code, then the values. */
    public List<String> toArray() {
        List<String> array = new ArrayList<>();
        array.add(getCode());
        array.addAll(toValues());
        return array;
    }

    /**
     * Reads a tag array: "a" gives an AddressTag, "d" an IdentifierTag, "e" an EventTag, "p" a
     * PubKeyTag, "r" a ReferenceTag, and any other code (or a typed tag whose value does not parse)
     * a GenericTag.
     */
    public static BaseTag fromJson(JsonNode array) {
        if (!array.isArray() || array.size() == 0) {
            throw new IllegalArgumentException("A tag must be a non-empty array: " + array);
        }
        String code = array.get(0).asText();
        List<String> values = new ArrayList<>();
        for (int i = 1; i < array.size(); i++) {
            values.add(array.get(i).asText());
        }
        BaseTag typed = null;
        if (!values.isEmpty()) {
            try {
                typed = switch (code) {
                    case "a" -> AddressTag.fromValues(values);
                    case "d" -> new IdentifierTag(values.get(0));
                    case "e" -> EventTag.fromValues(values);
                    case "p" -> PubKeyTag.fromValues(values);
                    case "r" -> ReferenceTag.fromValues(values);
                    default -> null;
                };
            } catch (RuntimeException malformed) {
                typed = null;
            }
        }
        return typed != null ? typed : GenericTag.of(code, values);
    }

    @Override
    public String toString() {
        return toArray().toString();
    }
}
