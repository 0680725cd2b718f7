package xyz.lanlevio.nostr.cashu.services.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import xyz.lanlevio.nostr.cashu.util.MintUtil;

class DefaultSplitServiceTest {

    private final DefaultSplitService splitService = new DefaultSplitService();
    private final MintUtil mintUtil = new MintUtil("sat", "http://127.0.0.1:1", "00abcdef01234567", List.of(2, 1, 8, 4, 16));

    @Test
    void allDenominationsGiveTheFewestOutputsLargestFirst() {
        Map<Integer, Integer> split = splitService.withAllDenominations(13, mintUtil);

        assertEquals(Map.of(8, 1, 4, 1, 1, 1), split);
        assertEquals(List.of(8, 4, 1), new ArrayList<>(split.keySet()));
        assertEquals(Map.of(16, 2, 8, 1, 4, 1, 2, 1, 1, 1), splitService.withAllDenominations(47, mintUtil));
        assertEquals(Map.of(), splitService.withAllDenominations(0, mintUtil));
    }

    @Test
    void amountsAreCountedInOneDenomination() {
        assertEquals(Map.of(1, 5), splitService.withSmallestDenomination(5, mintUtil));
        assertEquals(Map.of(4, 3), splitService.withDenomination(12, 4));
    }

    @Test
    void anAmountTheMintCannotRepresentIsRefused() {
        MintUtil evenOnly = new MintUtil("sat", "http://127.0.0.1:1", "00abcdef01234567", List.of(2, 4));

        assertThrows(IllegalArgumentException.class, () -> splitService.withAllDenominations(5, evenOnly));
    }
}
