/*
 * Stand-in for the tasks library's task implementation, here always complete: it holds its result.
 */
package c.b.a.a.g;

public class c0<T> extends g<T> {
    private final T result;

    public c0(T result) {
        this.result = result;
    }

    @Override
    public boolean d() {
        // Here a null result counts as failure, unlike a library task, which can succeed with
        // null.
        return result != null;
    }

    @Override
    public T b() {
        return result;
    }
}
