package callback;

/**
 * Called on the UI thread once a task has run, with the task itself (so the caller reads its
 * getters) or with a plain value.
 */
public interface TaskCallback<T> {

    void onComplete(T result);
}
