/*
 * Turns a JSON array of tag-like arrays, such as
 * [["direction","in"],["amount","21"],["e",id,relay,marker]], into a SpendingHistory. The amounts
 * are summed, the direction becomes RECEIVED or SENT, and each "e" entry becomes an EventTag. The
 * content is parsed into a Jackson tree once per call, and both public methods share the private
 * tree-based direction lookup. JSON syntax errors are rethrown wrapped in a RuntimeException, and
 * a missing or unknown direction raises IllegalArgumentException.
 */
package xyz.lanlevio.nostr.cashu.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.Marker;
import nostr.event.entities.Amount;
import nostr.event.entities.SpendingHistory;
import nostr.event.tag.EventTag;

@Slf4j
public class SpendingHistoryParser {

    /**
     * Every "amount" entry is added together, so [["amount","5"],["amount","3"]] gives 8 in the
     * given unit, and content with no amount entries gives 0.
     */
    public SpendingHistory parse(@NonNull String content, @NonNull String unit) {
        log.debug("parse called");
        try {
            JsonNode contentNode = new ObjectMapper().readTree(content);
            return SpendingHistory.builder()
                    .amount(new Amount(
                            StreamSupport.stream(contentNode.spliterator(), false)
                                    .filter(node -> node.get(0).asText().equals("amount"))
                                    .mapToInt(node -> node.get(1).asInt())
                                    .sum(),
                            unit))
                    .direction(getDirection(contentNode))
                    .eventTags(
                            StreamSupport.stream(contentNode.spliterator(), false)
                                    .filter(node -> node.get(0).asText().equals("e"))
                                    .map(tag -> {
                                        EventTag eventTag = new EventTag();
                                        eventTag.setIdEvent(tag.get(1).asText());
                                        eventTag.setRecommendedRelayUrl(tag.get(2).asText());
                                        // Each "e" entry needs four elements: event id, relay URL
                                        // and a marker. The marker text is upper-cased first, so
                                        // "root" resolves to ROOT, and text that names no Marker
                                        // constant makes valueOf throw.
                                        eventTag.setMarker(Marker.valueOf(tag.get(3).asText().toUpperCase()));
                                        return eventTag;
                                    })
                                    .collect(Collectors.toList()))
                    .build();
        } catch (JsonProcessingException e) {
            log.error("Error parsing spending history content: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the raw string and delegates to the tree version, so it expects the same array shape
     * as parse.
     */
    public SpendingHistory.Direction getDirection(@NonNull String content) {
        log.debug("getDirection called");
        try {
            JsonNode node = new ObjectMapper().readTree(content);
            return getDirection(node);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first "direction" entry is mapped, because findFirst stops the lazy stream there,
     * and any later direction entries are never checked. The comparison ignores case, so "in" or
     * "IN" gives RECEIVED and "out" gives SENT.
     */
    private SpendingHistory.Direction getDirection(JsonNode contentNode) {
        return StreamSupport.stream(contentNode.spliterator(), false)
                .filter(node -> node.get(0).asText().equals("direction"))
                .map(node -> {
                    String direction = node.get(1).asText().toUpperCase();
                    if ("IN".equals(direction)) {
                        return SpendingHistory.Direction.RECEIVED;
                    } else if ("OUT".equals(direction)) {
                        return SpendingHistory.Direction.SENT;
                    } else {
                        throw new IllegalArgumentException("Invalid direction value: " + direction);
                    }
                })
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Direction not found"));
    }
}
