/*
 * Breaks an amount into counts per denomination, as a map from denomination to the number of
 * pieces of it. One path counts the whole amount in a single denomination, by default the mint's
 * smallest. The other walks the mint's denominations from largest to smallest and takes as many of
 * each as fit. MintUtil supplies the denominations, and LinkedHashMap keeps entries in the order
 * they were put.
 */
package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.nostr.cashu.services.SplitService;
import xyz.lanlevio.nostr.cashu.util.MintUtil;

/**
 * Splits amounts into the mint's denominations. Maps keep their denominations largest first, so
 * 13 with all denominations gives {8:1, 4:1, 1:1}.
 */
@Slf4j
public class DefaultSplitService implements SplitService {

    @Override
    public Map<Integer, Integer> withSmallestDenomination(@NonNull Integer amount, @NonNull MintUtil mintUtil) {
        log.debug("withSmallestDenomination called");

        // Collections.min throws NoSuchElementException when the mint lists no denominations.
        return withDenomination(amount, Collections.min(mintUtil.getDenominations()));
    }

    @Override
    public Map<Integer, Integer> withDenomination(@NonNull Integer amount, @NonNull Integer denomination) {
        log.debug("withDenomination called");

        Map<Integer, Integer> result = new LinkedHashMap<>();
        // Integer division drops any remainder. 13 in fours gives {4:3} and the 1 is lost, and 3
        // in fours gives {4:0}. A zero denomination throws ArithmeticException.
        result.put(denomination, amount / denomination);
        return result;
    }

    @Override
    public Map<Integer, Integer> withAllDenominations(@NonNull Integer amount, @NonNull MintUtil mintUtil) {
        log.debug("withAllDenominations called");

        Map<Integer, Integer> result = new LinkedHashMap<>();
        int remaining = amount;
        for (Integer denomination : mintUtil.getDenominations().stream().sorted(Comparator.reverseOrder()).toList()) {
            // Only denominations that fit get an entry. 47 over 16, 8, 4, 2, 1 gives 16:2 (rest
            // 15), 8:1 (7), 4:1 (3), 2:1 (1), 1:1 (0). An amount of 0 gives an empty map.
            if (remaining >= denomination) {
                result.put(denomination, remaining / denomination);
                remaining %= denomination;
            }
        }
        // A leftover means the amount is no sum of the mint's denominations: 5 over 4 and 2 takes
        // one 4 and leaves 1.
        if (remaining != 0) {
            throw new IllegalArgumentException("Amount " + amount + " cannot be split into the mint's denominations");
        }
        return result;
    }
}
