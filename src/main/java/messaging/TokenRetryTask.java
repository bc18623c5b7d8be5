/*
 * Requests the token again through the failed listener's manager, reusing its callback.
 */
package messaging;

class TokenRetryTask implements Runnable {
    final TokenListener listener;

    TokenRetryTask(TokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.manager.requestToken(listener.callback);
    }
}
