/*
 * Contract with one hook, called with the touched View.
 */
package app.view;

import android.view.View;

public interface ViewListener {
    public void onViewTouched(View view);
}
