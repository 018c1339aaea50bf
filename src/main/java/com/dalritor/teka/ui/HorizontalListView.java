package com.dalritor.teka.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Shows the adapter's views in one horizontally scrolling row. A tap on a view reaches the
 * OnItemClickListener with its position, and setAdapter(null) empties the row.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gallery keeps the old item count when its adapter is set to null and then fails in the next
     * layout, so null is replaced by an empty adapter.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter != null ? adapter : new ArrayAdapter<Object>(getContext(), 0));
    }
}
