/*
 * Stand-in for the tasks library's task implementation, here always complete: a(executor,
 * listener) hands the task to the listener on that executor.
 */
package c.b.a.a.g;

import java.util.concurrent.Executor;

public class c0<T> extends g<T> {
    private final T result;

    public c0(T result) {
        this.result = result;
    }

    @Override
    public boolean d() {
        return result != null;
    }

    @Override
    public T b() {
        return result;
    }

    public c0<T> a(Executor executor, final c_2<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(c0.this);
            }
        });
        return this;
    }
}
