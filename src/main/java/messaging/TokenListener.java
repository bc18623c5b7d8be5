/*
 * Handles the outcome of a Firebase token request: on success it passes the token to the callback
 * if there is one; on failure, if the manager's handler is set, it schedules a TokenRetryTask 500
 * ms later that requests again with the same callback.
 */
package messaging;

import callback.TaskCallback;

import tasks.OnCompleteListener;
import tasks.Task;

class TokenListener implements OnCompleteListener<String> {
    final TokenManager manager;
    final TaskCallback callback;

    TokenListener(TokenManager manager, TaskCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            // retry after a short delay
            if (manager.handler != null) {
                manager.handler.postDelayed(new TokenRetryTask(this), 500L);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(task.getResult());
        }
    }
}
