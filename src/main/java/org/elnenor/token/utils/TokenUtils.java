/*
 * Stateless static helper. selectTokens turns a denomination-to-count map into a map of picked
 * denominations, doing all arithmetic in whole paise so that sums stay exact.
 */
package org.elnenor.token.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks tokens from the wallet for an amount.
 */
public class TokenUtils {

    private TokenUtils() {
    }

    /**
     * From the wallet's denomination counts, picks denominations and counts whose total covers
     * amount: largest first, as many of each as fit, then, if something is still left, one more
     * token of the smallest denomination that covers the rest; tokens that this makes unnecessary
     * are put back (largest first). The total may exceed amount; the excess is the change. When
     * the wallet holds less than amount, everything is picked. Only picked denominations are in the
     * result. Example: wallet {500:2, 20:1, 5:3}, amount 980 gives {500:2} (change 20).
     */
    public static HashMap<Double, Integer> selectTokens(HashMap<Double, Integer> available, double amount) {
        HashMap<Double, Integer> picked = new HashMap<>();
        if (available == null || available.isEmpty() || amount <= 0) {
            return picked;
        }
        // Work in paise so that halves add up exactly
        List<Double> denominations = new ArrayList<>();
        for (Map.Entry<Double, Integer> entry : available.entrySet()) {
            // Null keys or counts and non-positive entries are skipped, so later get calls on the
            // listed denominations never unbox null.
            if (entry.getKey() != null && entry.getKey() > 0 && entry.getValue() != null && entry.getValue() > 0) {
                denominations.add(entry.getKey());
            }
        }
        Collections.sort(denominations, Collections.reverseOrder());

        long remaining = toPaise(amount);
        for (double denomination : denominations) {
            long value = toPaise(denomination);
            // Integer division gives how many whole tokens fit, capped by the wallet count.
            // Example: with 98000 paise left, a 500 fits once even though two are held, so take is
            // 1 and 48000 remain.
            int take = (int) Math.min(available.get(denomination), remaining / value);
            if (take > 0) {
                picked.put(denomination, take);
                remaining -= take * value;
            }
        }

        if (remaining > 0) {
            // Every denomination with tokens left is larger than what remains here
            Double cover = null;
            for (double denomination : denominations) {
                int used = picked.containsKey(denomination) ? picked.get(denomination) : 0;
                if (used < available.get(denomination)) {
                    // The loop runs from largest to smallest, so the last assignment is the
                    // smallest denomination still in stock. In the example only 500 qualifies,
                    // since the 20 and the 5s are used up.
                    cover = denomination;
                }
            }
            if (cover == null) {
                // No stock is left at all: the wallet holds less than the amount and everything is
                // already picked.
                return picked;
            }
            picked.put(cover, (picked.containsKey(cover) ? picked.get(cover) : 0) + 1);
            remaining -= toPaise(cover);

            // remaining is now negative (the change); give back smaller tokens that are not needed
            for (double denomination : denominations) {
                long value = toPaise(denomination);
                // Only tokens smaller than cover go back, each one while the change still covers
                // its value. In the example the 20 and then all three 5s are returned, leaving
                // 2000 paise of change.
                while (denomination < cover && picked.containsKey(denomination) && -remaining >= value) {
                    int left = picked.get(denomination) - 1;
                    if (left == 0) {
                        picked.remove(denomination);
                    } else {
                        picked.put(denomination, left);
                    }
                    remaining += value;
                }
            }
        }
        return picked;
    }

    private static long toPaise(double rupees) {
        // Rounding, not truncation, turns 0.5 into 50 and absorbs float error in values such as
        // 19.99.
        return Math.round(rupees * 100);
    }
}
