// Stand-in for Play services' obfuscated OnCompleteListener (m2.d_2): told once when a task completes.
package m2;

public interface d_2<T> {
    void a(i_2<T> task);
}
