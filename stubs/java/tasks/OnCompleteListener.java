// Stand-in for Play services' OnCompleteListener (com.google.android.gms.tasks.OnCompleteListener): told once when a task completes.
package tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
