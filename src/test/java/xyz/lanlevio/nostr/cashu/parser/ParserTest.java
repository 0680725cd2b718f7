/*
 * Feeds hand-built JSON to TokenParser and SpendingHistoryParser and checks the objects they
 * return. Token content names one mint URL with its proofs and becomes a TokenV3 carrying the unit
 * passed to parse. History content is a list of tag arrays and becomes a SpendingHistory with a
 * direction, a summed amount and event tags.
 */
package xyz.lanlevio.nostr.cashu.parser;

import java.util.List;

import nostr.base.Marker;
import nostr.event.entities.SpendingHistory;
import nostr.event.tag.EventTag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;

class ParserTest {

    private static final String POINT = "0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";
    private static final String SECRET = "4073dcdae57fd9070e463bd7143dfa98e06c5a5383c7b0b4de8064960bd813db";

    @Test
    void tokenContentBecomesOneMintProofWithItsProofs() {
        // Two proofs, 8 and 2, under the same keyset id. replace('4', '5') gives the second a
        // different secret, and only the second carries a witness.
        String content = "{\"mint\":\"http://127.0.0.1:3338\",\"proofs\":["
                + "{\"id\":\"009a1f293253e41e\",\"amount\":8,\"secret\":\"" + SECRET + "\",\"C\":\"" + POINT + "\"},"
                + "{\"id\":\"009a1f293253e41e\",\"amount\":2,\"secret\":\"" + SECRET.replace('4', '5') + "\",\"C\":\"" + POINT + "\",\"witness\":\"a,b\"}]}";

        // The unit is absent from the content and comes from the second argument.
        TokenV3<Secret> token = new TokenParser<>().parse(content, "sat");

        assertEquals("sat", token.getUnit());
        TokenV3.MintProof<Secret> mintProof = token.getMintProofs().iterator().next();
        assertEquals("http://127.0.0.1:3338", mintProof.getMint());
        assertEquals(10, mintProof.getProofs().stream().mapToInt(Proof::getAmount).sum());
        Proof<Secret> eight = mintProof.getProofs().stream().filter(p -> p.getAmount() == 8).findFirst().orElseThrow();
        assertEquals(SECRET, eight.getSecret().toString());
        assertEquals("009a1f293253e41e", eight.getKeySetId());
        // A proof with no witness field gives null.
        assertNull(eight.getWitness());
        // Malformed JSON surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> new TokenParser<>().parse("{not json", "sat"));
    }

    @Test
    void historyContentGivesDirectionAmountAndEventTags() {
        // Two amount tags, 5 and 3, then an e tag with event id, relay URL and marker.
        String content = "[[\"direction\",\"out\"],[\"amount\",\"5\"],[\"amount\",\"3\"],[\"e\",\"abc\",\"ws://127.0.0.1:7000\",\"destroyed\"]]";

        SpendingHistory history = new SpendingHistoryParser().parse(content, "sat");

        assertEquals(SpendingHistory.Direction.SENT, history.getDirection());
        // Amount tags are summed: 5 + 3 = 8.
        assertEquals(8, history.getAmount().getAmount());
        EventTag tag = history.getEventTags().get(0);
        assertEquals("abc", tag.getIdEvent());
        // The lowercase marker text "destroyed" maps to Marker.DESTROYED.
        assertEquals(Marker.DESTROYED, tag.getMarker());
        // An uppercase "IN" maps to RECEIVED just as lowercase "out" maps to SENT.
        assertEquals(List.of(SpendingHistory.Direction.RECEIVED),
                List.of(new SpendingHistoryParser().getDirection("[[\"direction\",\"IN\"]]")));
    }

    @Test
    void unknownOrMissingDirectionIsRefused() {
        SpendingHistoryParser parser = new SpendingHistoryParser();

        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> parser.parse("[[\"direction\",\"sideways\"],[\"amount\",\"1\"]]", "sat"));
        // The message shows the value upper-cased, so matching is done on the upper-case form.
        assertEquals("Invalid direction value: SIDEWAYS", ex.getMessage());
        // getDirection also throws when no direction tag is present.
        assertThrows(IllegalArgumentException.class, () -> parser.getDirection("[[\"amount\",\"1\"]]"));
    }
}
