/*
 * Orders DisplayItem rows by rank, then text, then detail, with nulls first; the ascending flag
 * only reverses the text and detail tie-break, never rank or null placement.
 */
package com.wellenix.callerid;

import java.util.Comparator;

final class CallerComparator implements Comparator<DisplayItem> {

    final boolean ascending;

    CallerComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(DisplayItem i0, DisplayItem i1) {
        int diff = 0;

        if (i0 == null) {
            diff = i1 == null ? 0 : -1;
        } else if (i1 == null) {
            diff = 1;
        } else if (i0 != i1) {

            // Example: ranks 1 and 3 give -2, so the first row sorts earlier.
            diff = i0.getRank() - i1.getRank();

            if (diff == 0) {
                diff = compareNullable(i0.text, i1.text);
                if (diff == 0)
                    diff = compareNullable(i0.detail, i1.detail);

                // Reversal is normalized to -1, 0 or 1 so the result never depends on the
                // magnitude of compareTo.
                if (!ascending) {
                    if (diff > 0) {
                        diff = -1;
                    } else if (diff < 0) {
                        diff = 1;
                    } else {
                        diff = 0;
                    }
                }
            }
        }

        return diff;
    }

    /**
     * Null sorts before any string; otherwise String.compareTo's lexicographic order applies.
     */
    private static int compareNullable(String s0, String s1) {
        return s0 == null ? (s1 == null ? 0 : -1)
                : (s1 == null ? 1 : s0.compareTo(s1));
    }
}
