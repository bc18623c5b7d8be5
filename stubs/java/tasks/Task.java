// Stand-in for Play services' Task (com.google.android.gms.tasks.Task), under the name the app imports
// (tasks.Task); one implementation with m2.Task, the name Firebase callers use.
package tasks;

public class Task<T> extends m2.Task<T> {
    Task() {
    }

    boolean finish(T result, Exception exception) {
        return complete(result, exception);
    }
}
