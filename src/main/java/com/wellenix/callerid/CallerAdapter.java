/*
 * Backs a list view with an array of DisplayItem rows, keeping the full array in items and the
 * rows currently shown in visibleItems. applyFilter hands non-empty text to a lazily created
 * CallerFilter, which reads items and pushes its matches back through setVisibleItems; null or
 * empty text restores the full array. getMenuId and handleMenuAction map a row to a context menu
 * and carry out dial or copy on that row. Every position argument indexes visibleItems, not items.
 */
package com.wellenix.callerid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

final class CallerAdapter extends BaseAdapter {

    /**
     * Full unfiltered array; CallerFilter reads this field directly when it searches.
     */
    DisplayItem[] items;

    /**
     * Rows currently shown, which may be null, in which case getCount reports 0.
     */
    private DisplayItem[] visibleItems;

    CallerAdapter(DisplayItem[] items) {
        this.items = visibleItems = items;
    }

    final void setVisibleItems(DisplayItem[] v) {
        visibleItems = v;
        // With no rows left the list is told its data is invalidated rather than merely changed.
        if (getCount() > 0) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Returns 0 when the row has no context menu. A branch row gets the copy menu only when its
     * count is exactly 2.
     */
    final int getMenuId(int position) {
        final DisplayItem e = visibleItems[position];

        switch (e.kind) {
        case DisplayItem.KIND_BRANCH:
            if (e.getCount() != 2)
                return 0;
            // falls through to the copy menu
        case DisplayItem.KIND_TITLED:
        case DisplayItem.KIND_LANDLINE:
        case DisplayItem.KIND_MOBILE:
        case DisplayItem.KIND_SHORT:
        case DisplayItem.KIND_COUNTRY:
            return R.menu.menu_copy;
        case DisplayItem.KIND_RANGE:
            return R.menu.menu_call;
        }

        return 0;
    }

    final boolean handleMenuAction(Context context, int action, int position) {
        boolean ok = false;

        // Dial opens the dialer with the row's prefix filled in through a tel: URI; NEW_TASK lets
        // this start from a context that is not an Activity.
        if (action == R.id.action_call) {

            final Uri uri = Uri.parse(String.format("tel:%s",
                    visibleItems[position].prefix));
            final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            ok = true;

        } else if (action == R.id.action_copy) {

            final ClipboardManager cm = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            // Replaces the clipboard's text with the row's copy text, then shows a short
            // confirmation toast.
            cm.setText(visibleItems[position].toCopyText());
            Toast.makeText(context, R.string.hint_copy, Toast.LENGTH_SHORT)
                    .show();

            ok = true;
        }

        // False for any other action id, leaving the event unhandled.
        return ok;
    }


    // filter support

    private CharSequence filterText;

    /**
     * Created on the first non-empty filter and reused afterwards.
     */
    private CallerFilter filter;

    final void applyFilter(CharSequence text) {
        // Null items or null or empty text clears the filter and shows the full array.
        if (items != null && text != null && text.length() != 0) {

            if (filter == null)
                filter = new CallerFilter(this);

            // Set before filtering starts, so isFiltered is already true while the search is still
            // running.
            filterText = text;
            filter.filter(text);

        } else {

            filterText = null;
            setVisibleItems(items);
        }
    }

    /**
     * Replacing the data drops any active filter and shows the new array unfiltered.
     */
    final void setItems(DisplayItem[] items) {
        filterText = null;
        this.items = items;
        setVisibleItems(items);
    }

    final boolean isFiltered() {
        return filterText != null;
    }

    @Override
    public final int getCount() {
        return visibleItems == null ? 0 : visibleItems.length;
    }

    @Override
    public final Object getItem(int position) {
        return visibleItems[position];
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so the same row gets a different id once the filter changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused; the inflated layout's root must be a TextView because of the
        // cast below.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_callerid, parent, false);
        }

        ((TextView) view).setText(visibleItems[position].toSpannable());

        return view;
    }
}
