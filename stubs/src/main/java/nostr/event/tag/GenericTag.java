/*
 * Stand-in for the Nostr library's GenericTag: a tag of any code, its values held as attributes.
 */
package nostr.event.tag;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nostr.base.ElementAttribute;
import nostr.event.BaseTag;

@Getter
public class GenericTag extends BaseTag {

    private final String code;
    private final List<ElementAttribute> attributes;

    public GenericTag(String code, List<ElementAttribute> attributes) {
        this.code = code;
        this.attributes = new ArrayList<>(attributes);
    }

    /** A tag with the code and these values, in order. */
    public static GenericTag of(String code, List<String> values) {
        List<ElementAttribute> attributes = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            attributes.add(new ElementAttribute("param" + i, values.get(i)));
        }
        return new GenericTag(code, attributes);
    }

    public static GenericTag of(String code, String... values) {
        return of(code, List.of(values));
    }

    @Override
    public List<String> toValues() {
        return attributes.stream().map(attribute -> String.valueOf(attribute.value())).toList();
    }
}
