package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for FABToolbarLayout of the fab-toolbar library (com.github.fafaldo:fab-toolbar), which no
 * registry serves. Its first child is the toolbar row, its second the fab: show() shows the row in
 * place of the fab, hide() brings the fab back, isToolbar() tells whether the row shows.
 */
public class FABToolbarLayout extends RelativeLayout {

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swaps visibility at once here; the library animates the fab opening into the toolbar.
     */
    public void show() {
        getChildAt(0).setVisibility(VISIBLE);
        getChildAt(1).setVisibility(GONE);
    }

    public void hide() {
        getChildAt(0).setVisibility(GONE);
        getChildAt(1).setVisibility(VISIBLE);
    }

    public boolean isToolbar() {
        return getChildAt(0).getVisibility() == VISIBLE;
    }
}
