package app.billing;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows the items of a spinner in the given item layout.
 */
public class SpinnerItemAdapter extends ArrayAdapter<String> {

    /**
     * layoutId must name a layout whose root is a TextView, as ArrayAdapter requires.
     */
    public SpinnerItemAdapter(Context context, int layoutId, String[] items)
    {
        super(context, layoutId, items);
    }
}
