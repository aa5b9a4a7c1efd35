/*
 * Fills Android spinners with plain string items and reads or sets their selection by text.
 * setItems and select both compare against the adapter's current items, read back as a string
 * array.
 */
package common;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;

public final class SpinnerUtil {
    private SpinnerUtil() {
    }

    /** Gives the spinner these items; an adapter that holds them already is kept, so the selection stays. */
    public static void setItems(Context context, Spinner spinner, String[] items) {
        // Arrays.equals compares item by item, so the same names in the same order keep the
        // adapter and its selection, while any change in order or content replaces them.
        if (Arrays.equals(items(spinner.getAdapter()), items)) {
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static String getSelected(Spinner spinner) {
        return (String) spinner.getSelectedItem();
    }

    public static void select(Spinner spinner, String item) {
        // A missing item gives -1 and leaves the selection as it is.
        int position = Arrays.asList(items(spinner.getAdapter())).indexOf(item);
        if (position >= 0 && position != spinner.getSelectedItemPosition()) {
            spinner.setSelection(position);
        }
    }

    private static String[] items(SpinnerAdapter adapter) {
        // A spinner with no adapter counts as holding no items, so setItems with an empty array
        // leaves it without an adapter.
        String[] items = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) adapter.getItem(i);
        }
        return items;
    }
}
