/*
 * Gives a ListView row a pressed look. On a press it finds the visible row under the finger and
 * gives that row's layerRoot the border_shadow drawable, and on release it gives the row under the
 * finger border_shadow2. The list is looked up from the touched view on every event, and the
 * stored Context is used only to load the drawables.
 */
package am.ena.model;

import am.ena.smartmeter.R;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Листенер для создания эффекта анимации на одинокий елемент ListView'а
 */
class ListTouchListener implements View.OnTouchListener {
    private final Context context;

    public ListTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // findViewById searches the touched view and its descendants, so the listener must
                // be attached to list_output itself or to one of its ancestors.
                ListView listView = (ListView) view.findViewById(R.id.list_output);

                // An empty list has no rows to mark, so the press is ignored.
                if (listView.getCount() != 0) {
                    Rect viewRect = new Rect();
                    int children = listView.getChildCount();
                    int[] listViewCoordinates = new int[2];

                    listView.getLocationOnScreen(listViewCoordinates);
                    // getHitRect gives each child's bounds in the list's own coordinates, so the
                    // raw screen point is shifted by the list's screen position. For example, a
                    // list at (0, 200) and a touch at (50, 350) give (50, 150).
                    int x = (int) event.getRawX() - listViewCoordinates[0];
                    int y = (int) event.getRawY() - listViewCoordinates[1];

                    for (int i = 0; i < children; i++) {
                        View child = listView.getChildAt(i);
                        child.getHitRect(viewRect);

                        // Only the first visible child that contains the point is changed. Each
                        // row must hold a RelativeLayout with id layerRoot.
                        if (viewRect.contains(x, y)) {
                            RelativeLayout relativeLayout = (RelativeLayout) child.findViewById(R.id.layerRoot);
                            relativeLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_shadow));
                            break;
                        }
                    }
                }
                break;
            // Release sets border_shadow2, the same drawable MeterAdapter gives every row when it
            // binds it, on whatever row is under the finger at that moment.
            case MotionEvent.ACTION_UP:
                listView = (ListView) view.findViewById(R.id.list_output);

                if (listView.getCount() != 0) {
                    Rect viewRect = new Rect();
                    int children = listView.getChildCount();
                    int[] listViewCoordinates = new int[2];

                    listView.getLocationOnScreen(listViewCoordinates);
                    int x = (int) event.getRawX() - listViewCoordinates[0];
                    int y = (int) event.getRawY() - listViewCoordinates[1];

                    for (int i = 0; i < children; i++) {
                        View child = listView.getChildAt(i);
                        child.getHitRect(viewRect);

                        if (viewRect.contains(x, y)) {
                            RelativeLayout relativeLayout = (RelativeLayout) child.findViewById(R.id.layerRoot);
                            relativeLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.border_shadow2));
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
