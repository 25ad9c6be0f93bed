/*
 * Searches the adapter's rows on the Filter framework's worker thread and hands the matches back
 * through setVisibleItems when results are published.
 */
package com.wellenix.callerid;

import android.widget.Filter;

import java.util.ArrayList;

final class CallerFilter extends Filter {

    final CallerAdapter adapter;

    CallerFilter(CallerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected final FilterResults performFiltering(CharSequence prefix) {

        final String s = prefix.toString();
        final ArrayList<DisplayItem> list = new ArrayList<DisplayItem>();
        // Read on every call, so an array passed to setItems is searched next time.
        final DisplayItem[] items = adapter.items;

        for (int i = 0; i < items.length; i++) {
            final DisplayItem e = items[i];

            // Plain case-sensitive substring match; the else-if keeps a row matching in both text
            // and detail from being added twice.
            if (e.text.indexOf(s) >= 0) {
                list.add(e);
            } else if (e.detail.indexOf(s) >= 0) {
                list.add(e);
            }
        }

        final FilterResults result = new FilterResults();
        result.values = list.toArray(new DisplayItem[list.size()]);
        result.count = list.size();

        return result;
    }

    @Override
    protected final void publishResults(CharSequence prefix, FilterResults results) {
        adapter.setVisibleItems((DisplayItem[]) results.values);
    }
}
