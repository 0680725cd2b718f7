package xyz.lanlevio.nostr.cashu.services;

import java.util.Map;

import lombok.NonNull;

import xyz.lanlevio.nostr.cashu.util.MintUtil;

/**
 * Implementations turn an amount into a map keyed by denomination, with the token count as the
 * value. NostrCashuService falls back to DefaultSplitService when no implementation is passed in.
 */
public interface SplitService {
    /**
     * Splits the amount using the smallest denomination of the mint.
     * @param amount the amount to split
     * @param mintUtil the mint util to use
     * @return a map of denominations to number of tokens
     */
    Map<Integer, Integer> withSmallestDenomination(@NonNull Integer amount, @NonNull MintUtil mintUtil);

    /**
     * Splits the amount using the given denomination.
     * @param amount the amount to split
     * @param denomination the denomination to use
     * @return a map of denominations to number of tokens
     */
    Map<Integer, Integer> withDenomination(@NonNull Integer amount, @NonNull Integer denomination);

    /**
     * Splits the amount using all denominations of the mint.
     * @param amount the amount to split
     * @param mintUtil the mint util to use
     * @return a map of denominations to number of tokens
     */
    Map<Integer, Integer> withAllDenominations(@NonNull Integer amount, @NonNull MintUtil mintUtil);
}
