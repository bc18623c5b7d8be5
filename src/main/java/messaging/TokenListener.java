package messaging;

import callback.TaskCallback;

import m2.d_2;
import m2.i_2;

class TokenListener implements d_2<String> {
    final TokenManager manager;
    final TaskCallback callback;

    TokenListener(TokenManager manager, TaskCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void a(i_2<String> task) {
        // A failed task is retried every 500 ms with no limit; the callback receives nothing until
        // a token arrives.
        if (!task.m()) {
            // retry after a short delay
            if (manager.handler != null) {
                manager.handler.postDelayed(new TokenRetryTask(this), 500L);
                return;
            }
            return;
        }
        // With a null callback the token is dropped.
        if (callback != null) {
            callback.onComplete(task.i());
        }
    }
}
