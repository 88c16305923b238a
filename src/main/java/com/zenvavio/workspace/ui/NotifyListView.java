/*
 * Implements a ListView whose item clicks can be diverted to a tap listener.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The notification list. With taps enabled, a tap on a row goes to the ItemTapListener alone,
 * so that it is not reported a second time as an item click.
 */
public class NotifyListView extends ListView {
    private boolean tapEnabled;
    private ItemTapListener itemTapListener;

    public NotifyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTapEnabled(boolean enabled) {
        tapEnabled = enabled;
    }

    public void setItemTapListener(ItemTapListener listener) {
        itemTapListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Both the flag and a listener are needed; otherwise the normal item-click path runs, with
        // its OnItemClickListener.
        if (tapEnabled && itemTapListener != null) {
            itemTapListener.onItemTap(position);
            // Returning true without calling super reports the click as handled, so no item-click
            // listener fires.
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    public interface ItemTapListener {
        void onItemTap(int position);
    }
}
