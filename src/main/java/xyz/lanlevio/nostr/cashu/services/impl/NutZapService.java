/*
 * Sends and receives Cashu ecash as Nostr nutzap events. Sending checks the amount against the
 * wallet balance and reads the recipient's newest nutzap information. It then takes proofs from
 * the wallet, swaps them at the mint through swapOperation, and publishes the new proofs in a
 * nutzap addressed to the recipient. Receiving asks the relays for nutzaps sent to this identity
 * since its newest spending-history event, limited to the mints in its own nutzap information. It
 * swaps the proofs found there, adds the resulting tokens to the wallet and publishes token and
 * spending-history events. Both directions call swapOperation, so it must be set through its
 * Lombok setter first.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.GenericTagQuery;
import nostr.base.Kind;
import nostr.base.PublicKey;
import nostr.event.entities.Amount;
import nostr.event.entities.CashuMint;
import nostr.event.entities.CashuProof;
import nostr.event.entities.CashuToken;
import nostr.event.entities.CashuWallet;
import nostr.event.entities.NutZap;
import nostr.event.entities.NutZapInformation;
import nostr.event.entities.SpendingHistory;
import nostr.event.filter.Filterable;
import nostr.event.filter.Filters;
import nostr.event.filter.GenericTagQueryFilter;
import nostr.event.filter.KindFilter;
import nostr.event.filter.ReferencedPublicKeyFilter;
import nostr.event.filter.SinceFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.json.codec.BaseMessageDecoder;
import nostr.event.message.EventMessage;
import nostr.event.tag.EventTag;
import nostr.event.tag.GenericTag;
import nostr.event.tag.PubKeyTag;
import nostr.id.Identity;

import org.apache.commons.lang3.StringEscapeUtils;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV3;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.nostr.cashu.config.NostrCashuOptions;
import xyz.lanlevio.nostr.cashu.operation.SwapOperation;
import xyz.lanlevio.nostr.cashu.util.MintUtil;
import xyz.lanlevio.nostr.cashu.util.TokenUtil;
import xyz.lanlevio.nostr.cashu.util.WalletUtil;

/**
 * The NutZapService class is responsible for handling NUT zap operations.
 * It allows sending and receiving zaps in the Cashu network.
 *
 * @param <T> The type of the Secret.
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class NutZapService<T extends Secret> extends NostrCashuService<T> {

    /**
     * Used to extract the wallet's proofs, to swap them, and to supply the unit whose pending
     * tokens are committed or restored; no constructor sets it.
     */
    private SwapOperation<T> swapOperation;
    private PaymentMethod paymentMethod;

    /**
     * Creates a new NutZapService.
     *
     * @param wallet        The Cashu wallet.
     * @param identity      The identity.
     * @param paymentMethod The payment method.
     */
    public NutZapService(@NonNull CashuWallet wallet,
                         @NonNull Identity identity,
                         @NonNull PaymentMethod paymentMethod) {
        this(wallet, identity, paymentMethod, null);
    }

    /**
     * Creates a new NutZapService.
     *
     * @param wallet        The Cashu wallet.
     * @param identity      The identity.
     * @param paymentMethod The payment method.
     * @param options       The wallet options.
     */
    public NutZapService(@NonNull CashuWallet wallet,
                         @NonNull Identity identity,
                         @NonNull PaymentMethod paymentMethod,
                         NostrCashuOptions options) {
        super(wallet, identity, options);
        this.paymentMethod = paymentMethod;
    }

    /**
     * Package-private variant taking a MintUtil; paymentMethod stays null here.
     */
    NutZapService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity) {
        super(wallet, mintUtil, identity);
    }

    public NutZapService(@NonNull CashuWallet wallet, @NonNull MintUtil mintUtil, @NonNull Identity identity, NostrCashuOptions options) {
        super(wallet, mintUtil, identity, options);
    }

    /**
     * Sends a NUT zap to the given recipient.
     *
     * @param recipient The recipient.
     * @param amount    The amount.
     */
    public void send(@NonNull PublicKey recipient, @NonNull Amount amount) {
        log.debug("send called");
        // The null memo is published as an empty string, and the null event tag leaves the nutzap
        // without a zapped event.
        this.send(recipient, amount, null, null);
    }

    /**
     * Sends a NUT zap to the given recipient.
     *
     * @param recipient The recipient.
     * @param amount    The amount.
     * @param memo      The memo.
     * @param eventTag  The event tag.
     */
    public void send(@NonNull PublicKey recipient, @NonNull Amount amount, String memo, EventTag eventTag) {
        log.debug("send called");
        // Both checks compare intValue() results, so for example an amount of 10 with a balance of
        // 9 fails with IllegalStateException before any relay or mint is contacted.
        if (amount.getAmount().intValue() <= 0) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }

        CashuWallet wallet = getWallet();
        if (amount.getAmount().intValue() > wallet.getBalance().intValue()) {
            throw new IllegalStateException("Insufficient balance");
        }

        NostrEventService<T> nostrEventService = getNostrEventService();
        WalletUtil<T> walletUtil = getWalletUtil();

        // This lookup runs before the try block, so a recipient with no nutzap-information events
        // fails with IllegalArgumentException while no wallet tokens are pending.
        List<GenericEvent> nutZapInformationEvents = nostrEventService.fetchNutZapInformationalEvents(recipient);
        NutZapInformation nutZapInformation = getNutZapInformation(nutZapInformationEvents);

        boolean success = false;
        TokenV3<T> token = null;
        try {
            // Every outcome from here on is settled in the finally block for the swap unit. If no
            // mint in the recipient's information lists the amount's unit, the get(0) below throws
            // only after the swap, and the swapped token is then kept.
            List<CashuProof> proofs = walletUtil.extractProofsFromTokens(amount.getAmount(), swapOperation);

            // Create a PostSwapRequest with the proofs and blinded messages
            PostSwapRequest<T> postSwapRequest = getPostSwapRequest(proofs);

            // Call the swap method
            token = swapOperation.swap(postSwapRequest).getToken();

            // Get the first mint from the NutZapInformation that supports the amount unit
            CashuMint mint = getMints(amount, nutZapInformation).get(0);

            // Send the NUT zap
            send(recipient, memo, eventTag, mint, token);

            // Mark as successful
            success = true;
        } finally {
            // Commit or restore the tokens based on whether the operation was successful
            if (success) {
                // The swapped proofs now belong to the published nutzap, so the pending originals
                // are dropped for good.
                walletUtil.commitPendingTokens(swapOperation.getUnit());
            } else if (token != null) {
                // The proofs were already swapped, so they are spent at the mint: the swapped token
                // that holds their value goes into the wallet instead.
                walletUtil.addTokens(TokenUtil.toCashuTokens(token), token.getUnit());
                walletUtil.commitPendingTokens(swapOperation.getUnit());
            } else {
                // No swapped token came back, so the pending proofs are put back into the wallet
                // unchanged.
                walletUtil.restorePendingTokens(swapOperation.getUnit());
            }
        }
    }

    /**
     * Packs every proof of the swapped token, across all its mints, into one nutzap together with
     * the chosen mint and optional zapped event.
     */
    private void send(@NonNull PublicKey recipient, String memo, EventTag eventTag, @NonNull CashuMint mint, @NonNull TokenV3<T> token) {

        // The nutzap is tagged to the recipient's Nostr key, which their receive() filters on, not
        // to the P2PK key of their nutzap information.
        NutZap nutZap = new NutZap();
        nutZap.setRecipient(recipient);
        nutZap.setProofs(getProofs(token));
        nutZap.setNutZappedEvent(eventTag);
        nutZap.setMint(mint);

        NostrEventService<T> nostrEventService = getNostrEventService();
        nostrEventService.publishNutZapEvent(nutZap, memo == null ? "" : memo);
    }

    /**
     * The blinded messages are built from the same proof list, so the swap asks for outputs
     * matching the inputs it spends.
     */
    private PostSwapRequest<T> getPostSwapRequest(@NonNull List<CashuProof> proofs) {
        // Convert CashuProofs to Proofs
        List<Proof<T>> cashuProofList = TokenUtil.toCashuProofList(proofs);

        // Create blinded messages
        List<BlindedMessage> blindedMessages = WalletUtil.createBlindMessageEntities(cashuProofList);

        // Create a PostSwapRequest
        return new PostSwapRequest<>(cashuProofList, blindedMessages);
    }

    /**
     * Keeps, in their listed order, the recipient's mints whose units include the amount's unit.
     * For example, unit "sat" with mints A{usd} and B{sat} yields [B]; the result may be empty.
     */
    private List<CashuMint> getMints(@NonNull Amount amount, @NonNull NutZapInformation nutZapInformation) {
        return nutZapInformation.getMints().stream()
                .filter(mint -> mint.getUnits().contains(amount.getUnit()))
                .toList();
    }

    /**
     * Receives NUT zaps.
     */
    public void receive() {
        log.debug("receive called");
        Identity identity = getIdentity();
        // The search starts at the time of the newest spending-history event, or at 0 when there
        // is none, so nutzaps older than the last recorded redemption are not fetched again.
        Long from = since();
        // Throws IllegalStateException when this identity has published no nutzap-information
        // event.
        List<String> mints = getMints();
        NostrEventService<T> nostrEventService = getNostrEventService();
        WalletUtil<T> walletUtil = getWalletUtil();

        SinceFilter sinceFilter = new SinceFilter(from);
        ReferencedPublicKeyFilter<PubKeyTag> recipientFilter = new ReferencedPublicKeyFilter<>(new PubKeyTag(identity.getPublicKey()));
        KindFilter<Kind> kindFilter = new KindFilter<>(Kind.NUTZAP);

        List<Filterable> filters = new ArrayList<>();
        filters.add(sinceFilter);
        filters.add(recipientFilter);
        filters.add(kindFilter);
        // One "#u" tag filter is added per mint, and all of them go into the same Filters set
        // alongside the since, recipient and kind filters.
        mints.forEach(mint -> filters.add(new GenericTagQueryFilter(new GenericTagQuery("#u", mint))));

        // Each relay message is decoded and only EVENT messages are kept; other message types are
        // dropped.
        List<GenericEvent> nutZapEvents = nostrEventService.getMessages(new Filters(filters), nostrEventService.getRelays())
                .stream()
                .map(msg -> new BaseMessageDecoder().decode(msg))
                .filter(baseMsg -> baseMsg instanceof EventMessage)
                .map(eventMsg -> ((EventMessage) eventMsg).getEvent())
                .toList();

        // Returns before any swap, so nothing is added to the wallet or the history.
        if (nutZapEvents.isEmpty()) {
            log.info("No NutZap events found since {}", from);
            return;
        }

        // Takes the first attribute of every "proof" tag and normalises its JSON escaping. It then
        // parses the text as one Proof with Jackson. A single malformed proof aborts the whole
        // receive with a RuntimeException before the swap.
        List<Proof<T>> proofs = nutZapEvents.stream()
                .map(GenericEvent::getTags)
                .flatMap(List::stream)
                .filter(tag -> tag.getCode().equals("proof"))
                .map(baseTag -> (GenericTag) baseTag)
                .map(genericTag -> genericTag.getAttributes().get(0).value().toString())
                .map(tokenStr -> tokenStr.replace("\\\\\"", "\\\\\\\""))
                .map(StringEscapeUtils::unescapeJson)
                .map(tokenStr -> tokenStr.replace("\"[", "[").replace("]\"", "]").replace("\\", ""))
                .map(tokenStr -> {
                    try {
                        log.info(">>>> Proof received");
                        return new ObjectMapper().<Proof<T>>readValue(tokenStr, new TypeReference<Proof<T>>() {
                        });
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());

        // All proofs from all events are swapped in one request, so the mint invalidates every
        // proof published in the nutzaps at once.
        List<BlindedMessage> blindedMessages = WalletUtil.createBlindMessageEntities(proofs);
        PostSwapRequest<T> postSwapRequest = new PostSwapRequest<>(proofs, blindedMessages);
        TokenV3<T> token = swapOperation.swap(postSwapRequest).getToken();

        String unit = token.getUnit();
        // The new tokens are stored under the unit reported by the swapped token.
        walletUtil.addTokens(TokenUtil.toCashuTokens(token), unit);

        // History is written only after the tokens are in the wallet.
        updateNutZapRedemptionHistory(token, nutZapEvents);
    }

    /**
     * For each resulting token, the id of every redeemed nutzap event is recorded as destroyed.
     * The token event is published next, and then a RECEIVED spending-history event that refers to
     * it. With several tokens, each one lists all the events.
     */
    private void updateNutZapRedemptionHistory(@NonNull TokenV3<T> tokenV3, @NonNull List<GenericEvent> events) {
        NostrEventService<T> nostrEventService = getNostrEventService();

        List<CashuToken> cashuTokens = TokenUtil.toCashuTokens(tokenV3);
        String unit = tokenV3.getUnit();

        cashuTokens.forEach(
                t -> {
                    events.forEach(n -> t.addDestroyed(n.getId()));
                    GenericEvent tokenEvent = nostrEventService.publishTokenEvent(t);
                    nostrEventService.publishSpendingHistoryEvent(tokenEvent, unit, SpendingHistory.Direction.RECEIVED);
                }
        );
    }

    /**
     * The newest event by creation time wins; an empty list raises IllegalArgumentException.
     */
    private NutZapInformation getNutZapInformation(@NonNull List<GenericEvent> events) {

        return events.stream()
                .max(Comparator.comparing(GenericEvent::getCreatedAt))
                .map(event -> getNostrEventService().extractNutZapInformation(event))
                .orElseThrow(() -> new IllegalArgumentException("No events found"));
    }


    /**
     * Gets the proofs from the given token.
     *
     * @param token The token.
     * @param <T>   The type of the Secret.
     * @return The proofs.
     */
    public static <T extends Secret> List<CashuProof> getProofs(@NonNull TokenV3<T> token) {
        // Flattens the proofs of every mint in the token into one list in mint order.
        log.debug("getProofs called");
        return token.getMintProofs().stream()
                .flatMap(mintProof -> mintProof.getProofs().stream())
                .map(TokenUtil::toCashuProof)
                .toList();
    }

    /**
     * Returns the creation time of the newest spending-history event for this identity's key, or 0
     * when none exists.
     */
    private Long since() {
        Identity identity = getIdentity();
        NostrEventService<?> nostrEventService = getNostrEventService();

        List<GenericEvent> spendingHistoryEvents = nostrEventService.fetchSpendingHistoryEvents(List.of(identity.getPublicKey()));
        GenericEvent spendingHistory = spendingHistoryEvents.stream()
                .max(Comparator.comparing(GenericEvent::getCreatedAt))
                .orElse(null);

        return spendingHistory == null ? 0 : spendingHistory.getCreatedAt().longValue();
    }

    /**
     * Reads the first attribute of each "mint" tag in this identity's newest nutzap-information
     * event.
     */
    private List<String> getMints() {
        Identity identity = getIdentity();
        NostrEventService<?> nostrEventService = getNostrEventService();

        List<GenericEvent> nutZapInformationEvents = nostrEventService.fetchNutZapInformationalEvents(identity.getPublicKey());
        GenericEvent nutZapInformationEvent = nutZapInformationEvents.stream()
                .max(Comparator.comparing(GenericEvent::getCreatedAt))
                .orElseThrow(() -> new IllegalStateException("No events found"));

        return nutZapInformationEvent.getTags().stream()
                .filter(tag -> tag.getCode().equals("mint"))
                .map(tag -> (GenericTag) tag)
                .map(tag -> tag.getAttributes().get(0).value().toString())
                .collect(Collectors.toList());
    }

}
