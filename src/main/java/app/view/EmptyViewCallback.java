/*
 * No-op ViewCallback whose three hooks do nothing. It can be passed wherever a callback is
 * required, and subclasses override only the hooks they need.
 */
package app.view;

import android.view.View;

public class EmptyViewCallback implements ViewCallback {

    /* ================================================================================
     * 인스턴스 메소드
     * ================================================================================*/
    @Override
    public void onViewCreated(View view) {

    }

    @Override
    public void onViewChanged(View view) {

    }

    @Override
    public void onViewDestroyed(View view) {

    }
}
