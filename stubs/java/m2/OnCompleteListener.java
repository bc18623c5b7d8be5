// Stand-in for Play services' OnCompleteListener (m2.OnCompleteListener): told once when a task completes.
package m2;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
