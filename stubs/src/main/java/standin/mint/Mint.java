/*
 * Stand-in Cashu mint, its ledger: one keyset for unit "sat" (amounts 1, 2, 4, ... 2^20, a random
 * private key per amount), blind signing (NUT-00), swap (NUT-03), mint (NUT-04), melt (NUT-05) and
 * checkstate (NUT-07), with all state in memory. Every input proof is verified (C == k·Y with
 * Y = hash_to_curve(secret)) and spent proofs are refused.
 *
 * Its Lightning side is faked, as there is no Lightning here: each mint quote is reported paid as
 * soon as it is made, and a melt quote, unpaid until it is melted (NUT-05), is paid by the melt
 * itself. A melt quote's amount is read from the bolt11 invoice's amount field ("lnbc100n..." is
 * 10 sat). The fee reserve is 0.
 */
package standin.mint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.cashu.crypto.util.Utils;

final class Mint {

    static final String UNIT = "sat";
    private static final int MAX_ORDER = 20;
    private static final long QUOTE_LIFETIME_SECONDS = 3600;
    private static final String BECH32_CHARS = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final Pattern BOLT11_HRP = Pattern.compile("^ln([a-z]*?)(\\d*)([munp]?)$");

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final SortedMap<Long, BigInteger> privateKeys = new TreeMap<>();
    private final SortedMap<Long, ECPoint> publicKeys = new TreeMap<>();
    private final String keysetId;
    /** Y (hex of the compressed point) of every spent proof. */
    private final Set<String> spent = new HashSet<>();
    /** B_ (hex) of every output already signed. */
    private final Set<String> signedOutputs = new HashSet<>();
    private final Map<String, MintQuote> mintQuotes = new HashMap<>();
    private final Map<String, MeltQuote> meltQuotes = new HashMap<>();

    private static final class MintQuote {
        String id;
        String request;
        long amount;
        long expiry;
        boolean issued;
    }

    private static final class MeltQuote {
        String id;
        String request;
        long amount;
        long expiry;
        boolean melted;
    }

    /** A refusal, answered with the HTTP status and {"detail", "code"}. */
    static final class MintError extends RuntimeException {
        final int status;
        final int code;

        MintError(int status, int code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    Mint() {
        BigInteger n = Schnorr.CURVE.getN();
        byte[] concatenated = new byte[0];
        for (int i = 0; i <= MAX_ORDER; i++) {
            long amount = 1L << i;
            BigInteger k;
            do {
                k = new BigInteger(256, random);
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            ECPoint key = Schnorr.CURVE.getG().multiply(k).normalize();
            privateKeys.put(amount, k);
            publicKeys.put(amount, key);
            byte[] encoded = key.getEncoded(true);
            byte[] next = new byte[concatenated.length + encoded.length];
            System.arraycopy(concatenated, 0, next, 0, concatenated.length);
            System.arraycopy(encoded, 0, next, concatenated.length, encoded.length);
            concatenated = next;
        }
        // NUT-02: version byte 00, then the first 14 hex digits of SHA-256 over the keys sorted by amount.
        this.keysetId = "00" + Hex.toHexString(Utils.sha256(concatenated)).substring(0, 14);
    }

    String keysetId() {
        return keysetId;
    }

    // ---- NUT-01 / NUT-02 ----

    synchronized ObjectNode keys(String id) {
        if (id != null && !id.equals(keysetId)) {
            throw new MintError(404, 12001, "Keyset is not known");
        }
        ObjectNode answer = mapper.createObjectNode();
        ObjectNode keyset = answer.putArray("keysets").addObject();
        keyset.put("id", keysetId);
        keyset.put("unit", UNIT);
        ObjectNode keys = keyset.putObject("keys");
        publicKeys.forEach((amount, key) -> keys.put(String.valueOf(amount), Hex.toHexString(key.getEncoded(true))));
        return answer;
    }

    synchronized ObjectNode keysets() {
        ObjectNode answer = mapper.createObjectNode();
        ObjectNode keyset = answer.putArray("keysets").addObject();
        keyset.put("id", keysetId);
        keyset.put("unit", UNIT);
        keyset.put("active", true);
        keyset.put("input_fee_ppk", 0);
        return answer;
    }

    // ---- NUT-04 ----

    synchronized ObjectNode createMintQuote(JsonNode body) {
        checkUnit(body);
        long amount = body.path("amount").asLong(0);
        if (amount <= 0) {
            throw new MintError(400, 11006, "Amount must be greater than 0");
        }
        MintQuote quote = new MintQuote();
        quote.id = randomId();
        quote.amount = amount;
        // A made-up invoice for the amount (1 sat = 10 nano-BTC); nothing will ever pay it.
        quote.request = "lnbc" + amount * 10 + "n1" + randomBech32(52);
        quote.expiry = now() + QUOTE_LIFETIME_SECONDS;
        mintQuotes.put(quote.id, quote);
        return mintQuoteJson(quote);
    }

    synchronized ObjectNode mintQuote(String id) {
        return mintQuoteJson(findMintQuote(id));
    }

    synchronized ObjectNode mint(JsonNode body) {
        MintQuote quote = findMintQuote(body.path("quote").asText(null));
        if (quote.issued) {
            throw new MintError(400, 20002, "Tokens have already been issued for quote");
        }
        List<Output> outputs = readOutputs(body.path("outputs"));
        long total = outputs.stream().mapToLong(o -> o.amount).sum();
        // A quote's expiry is only reported and never checked here, so an old quote can still be
        // used to mint.
        if (total != quote.amount) {
            throw new MintError(400, 11002, "Outputs (" + total + ") do not add up to the quote amount (" + quote.amount + ")");
        }
        quote.issued = true;
        return signaturesJson(outputs);
    }

    // ---- NUT-03 ----

    synchronized ObjectNode swap(JsonNode body) {
        List<Input> inputs = readInputs(body.path("inputs"));
        List<Output> outputs = readOutputs(body.path("outputs"));
        long in = inputs.stream().mapToLong(i -> i.amount).sum();
        long out = outputs.stream().mapToLong(o -> o.amount).sum();
        if (in != out) {
            throw new MintError(400, 11002, "Transaction is not balanced: inputs " + in + ", outputs " + out);
        }
        inputs.forEach(i -> spent.add(i.y));
        return signaturesJson(outputs);
    }

    // ---- NUT-05 ----

    synchronized ObjectNode createMeltQuote(JsonNode body) {
        checkUnit(body);
        String request = body.path("request").asText("");
        MeltQuote quote = new MeltQuote();
        quote.id = randomId();
        quote.request = request;
        quote.amount = invoiceAmountSat(request);
        quote.expiry = now() + QUOTE_LIFETIME_SECONDS;
        meltQuotes.put(quote.id, quote);
        return meltQuoteJson(quote);
    }

    synchronized ObjectNode meltQuote(String id) {
        return meltQuoteJson(findMeltQuote(id));
    }

    synchronized ObjectNode melt(JsonNode body) {
        MeltQuote quote = findMeltQuote(body.path("quote").asText(null));
        if (quote.melted) {
            throw new MintError(400, 20006, "Invoice already paid");
        }
        List<Input> inputs = readInputs(body.path("inputs"));
        long in = inputs.stream().mapToLong(i -> i.amount).sum();
        if (in < quote.amount) {
            throw new MintError(400, 11002, "Inputs (" + in + ") do not cover the quote amount (" + quote.amount
                    + ") and fee reserve (0)");
        }
        inputs.forEach(i -> spent.add(i.y));
        quote.melted = true;
        ObjectNode answer = meltQuoteJson(quote);
        answer.putNull("payment_preimage");
        // The body's blank outputs are never read and change is always empty, so any surplus over
        // the quote amount is kept. For example, 12 sat of inputs on a 10-sat quote loses 2 sat. A
        // NUT-08 mint would return the overpaid amount as change. The preimage is always null
        // because no payment is made.
        answer.putArray("change");
        return answer;
    }

    // ---- NUT-07 ----

    synchronized ObjectNode checkState(JsonNode body) {
        JsonNode ys = body.path("Ys");
        if (!ys.isArray()) {
            throw new MintError(400, 0, "Ys must be an array");
        }
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode states = answer.putArray("states");
        for (JsonNode y : ys) {
            ObjectNode state = states.addObject();
            state.put("Y", y.asText());
            // Only SPENT or UNSPENT is reported, and the witness is always null. NUT-07 also has
            // PENDING for proofs held by an unfinished melt, and it returns the witness of a spent
            // locked proof.
            state.put("state", spent.contains(y.asText().toLowerCase()) ? "SPENT" : "UNSPENT");
            state.putNull("witness");
        }
        return answer;
    }

    // ---- helpers ----

    private record Output(long amount, ECPoint blinded, String hex) {
    }

    private record Input(long amount, String y) {
    }

    private List<Output> readOutputs(JsonNode outputs) {
        if (!outputs.isArray() || outputs.isEmpty()) {
            throw new MintError(400, 0, "No outputs provided");
        }
        List<Output> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonNode output : outputs) {
            long amount = checkAmountAndKeyset(output);
            String hex = output.path("B_").asText("").toLowerCase();
            ECPoint blinded = decodePoint(hex, 400, 0, "Invalid blinded message B_");
            if (signedOutputs.contains(hex) || !seen.add(hex)) {
                throw new MintError(400, 10002, "Blinded message of output already signed");
            }
            result.add(new Output(amount, blinded, hex));
        }
        return result;
    }

    private List<Input> readInputs(JsonNode inputs) {
        if (!inputs.isArray() || inputs.isEmpty()) {
            throw new MintError(400, 0, "No inputs provided");
        }
        List<Input> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonNode input : inputs) {
            long amount = checkAmountAndKeyset(input);
            JsonNode secret = input.get("secret");
            if (secret == null || !secret.isTextual() || secret.asText().isEmpty()) {
                throw new MintError(400, 10003, "Proof has no secret");
            }
            // The secret is hashed as plain text and never parsed, so NUT-10/NUT-11 spending
            // conditions such as P2PK locks are not enforced. A mint that supports NUT-11 refuses
            // a locked proof that has no valid signature in its witness.
            ECPoint y = BDHKEUtils.hashToCurve(secret.asText().getBytes(StandardCharsets.UTF_8));
            ECPoint c = decodePoint(input.path("C").asText(""), 400, 10003, "Token could not be verified");
            ECPoint expected = y.multiply(privateKeys.get(amount)).normalize();
            if (!expected.equals(c)) {
                throw new MintError(400, 10003, "Token could not be verified");
            }
            String yHex = Hex.toHexString(y.getEncoded(true));
            if (spent.contains(yHex)) {
                throw new MintError(400, 11001, "Token is already spent");
            }
            if (!seen.add(yHex)) {
                throw new MintError(400, 11007, "Duplicate inputs provided");
            }
            result.add(new Input(amount, yHex));
        }
        return result;
    }

    private long checkAmountAndKeyset(JsonNode entry) {
        if (!keysetId.equals(entry.path("id").asText())) {
            throw new MintError(400, 12001, "Keyset is not known: " + entry.path("id").asText());
        }
        long amount = entry.path("amount").asLong(-1);
        if (!entry.path("amount").isIntegralNumber() || !privateKeys.containsKey(amount)) {
            throw new MintError(400, 11006, "No key for amount " + entry.path("amount").asText());
        }
        return amount;
    }

    private ECPoint decodePoint(String hex, int status, int code, String detail) {
        try {
            ECPoint point = Schnorr.CURVE.getCurve().decodePoint(Hex.decode(hex)).normalize();
            if (point.isInfinity()) {
                throw new IllegalArgumentException("infinity");
            }
            return point;
        } catch (RuntimeException e) {
            throw new MintError(status, code, detail);
        }
    }

    private ObjectNode signaturesJson(List<Output> outputs) {
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode signatures = answer.putArray("signatures");
        for (Output output : outputs) {
            signedOutputs.add(output.hex);
            ECPoint signature = output.blinded.multiply(privateKeys.get(output.amount)).normalize();
            ObjectNode s = signatures.addObject();
            s.put("amount", output.amount);
            s.put("id", keysetId);
            // No DLEQ proof is added to a signature here, unlike mints that support NUT-12, which
            // return a dleq object {e, s} beside each C_.
            s.put("C_", Hex.toHexString(signature.getEncoded(true)));
        }
        return answer;
    }

    private MintQuote findMintQuote(String id) {
        MintQuote quote = id == null ? null : mintQuotes.get(id);
        if (quote == null) {
            throw new MintError(404, 0, "Quote not found: " + id);
        }
        return quote;
    }

    private MeltQuote findMeltQuote(String id) {
        MeltQuote quote = id == null ? null : meltQuotes.get(id);
        if (quote == null) {
            throw new MintError(404, 0, "Quote not found: " + id);
        }
        return quote;
    }

    private ObjectNode mintQuoteJson(MintQuote quote) {
        ObjectNode json = mapper.createObjectNode();
        json.put("quote", quote.id);
        json.put("request", quote.request);
        json.put("amount", quote.amount);
        json.put("unit", UNIT);
        json.put("paid", true);
        json.put("state", quote.issued ? "ISSUED" : "PAID");
        json.put("expiry", quote.expiry);
        return json;
    }

    private ObjectNode meltQuoteJson(MeltQuote quote) {
        ObjectNode json = mapper.createObjectNode();
        json.put("quote", quote.id);
        json.put("request", quote.request);
        json.put("amount", quote.amount);
        json.put("unit", UNIT);
        json.put("fee_reserve", 0);
        json.put("paid", quote.melted);
        json.put("state", quote.melted ? "PAID" : "UNPAID");
        json.put("expiry", quote.expiry);
        return json;
    }

    private static void checkUnit(JsonNode body) {
        String unit = body.path("unit").asText(UNIT);
        if (!UNIT.equals(unit)) {
            throw new MintError(400, 11005, "Unit in request is not supported: " + unit);
        }
    }

    /**
     * The amount of a bolt11 invoice in sat, from its human-readable part: "ln", the currency, then
     * the amount in BTC with an optional multiplier (m 1e-3, u 1e-6, n 1e-9, p 1e-12). A fraction of
     * a sat is rounded up.
     */
    static long invoiceAmountSat(String invoice) {
        String lower = invoice.toLowerCase();
        if (lower.startsWith("lightning:")) {
            lower = lower.substring("lightning:".length());
        }
        // Only the part before the last '1' is read. The data part, its checksum and its signature
        // are not checked, so any string with a well-formed prefix such as "lnbc100n1x" is
        // accepted. A mint with a Lightning backend rejects an invoice that does not decode.
        int separator = lower.lastIndexOf('1');
        String hrp = separator > 0 ? lower.substring(0, separator) : lower;
        Matcher m = BOLT11_HRP.matcher(hrp);
        if (!m.matches()) {
            throw new MintError(400, 0, "Not a bolt11 invoice: " + invoice);
        }
        if (m.group(2).isEmpty()) {
            throw new MintError(400, 0, "Invoice has no amount");
        }
        BigDecimal btc = new BigDecimal(m.group(2));
        BigDecimal multiplier = switch (m.group(3)) {
            case "m" -> new BigDecimal("0.001");
            case "u" -> new BigDecimal("0.000001");
            case "n" -> new BigDecimal("0.000000001");
            case "p" -> new BigDecimal("0.000000000001");
            default -> BigDecimal.ONE;
        };
        long sat = btc.multiply(multiplier).multiply(BigDecimal.valueOf(100_000_000L))
                .setScale(0, RoundingMode.CEILING).longValueExact();
        if (sat <= 0) {
            throw new MintError(400, 11006, "Invoice amount must be greater than 0");
        }
        return sat;
    }

    private String randomId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Hex.toHexString(bytes);
    }

    private String randomBech32(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(BECH32_CHARS.charAt(random.nextInt(BECH32_CHARS.length())));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
