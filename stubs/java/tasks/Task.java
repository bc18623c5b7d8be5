// Stand-in for Play services' Task (com.google.android.gms.tasks.Task), under the name the tree imports
// (tasks.Task); one implementation with m2.i_2, the obfuscated name Firebase callers use.
package tasks;

public class Task<T> extends m2.i_2<T> {
    Task() {
    }

    boolean finish(T result, Exception exception) {
        return complete(result, exception);
    }
}
