/*
 * Contract notified when a View is created, changed or destroyed.
 */
package app.view;

import android.view.View;

public interface ViewCallback {
    public void onViewCreated(View view);
    public void onViewChanged(View view);
    public void onViewDestroyed(View view);
}
