/*
 * Stand-in for the Nostr library's Filters: one NIP-01 filter, its conditions grouped by key, and
 * its JSON object form.
 */
package nostr.event.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class Filters {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, List<Filterable>> filtersMap = new LinkedHashMap<>();
    @Setter
    private Integer limit;

    public Filters(List<Filterable> filterables) {
        filterables.forEach(filterable ->
                filtersMap.computeIfAbsent(filterable.getFilterKey(), key -> new ArrayList<>()).add(filterable));
    }

    /**
     * The NIP-01 filter object: list keys ("ids", "authors", "kinds", "#x") hold every value given;
     * "since" takes the latest value given and "until" the earliest.
     */
    public ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        filtersMap.forEach((key, filterables) -> {
            List<Object> values = filterables.stream().map(Filterable::getFilterableValue).toList();
            switch (key) {
                case "since" -> node.put(key, values.stream().mapToLong(v -> ((Number) v).longValue()).max().orElseThrow());
                case "until" -> node.put(key, values.stream().mapToLong(v -> ((Number) v).longValue()).min().orElseThrow());
                default -> {
                    ArrayNode array = node.putArray(key);
                    values.forEach(value -> array.add(JSON.valueToTree(value)));
                }
            }
        });
        if (limit != null) {
            node.put("limit", limit);
        }
        return node;
    }
}
