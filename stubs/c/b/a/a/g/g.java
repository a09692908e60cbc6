/*
 * Stand-in for the tasks library's task: d() tells whether it succeeded, b() gives its result, and
 * a(executor, listener) hands the task to the listener on that executor.
 */
package c.b.a.a.g;

import java.util.concurrent.Executor;

public abstract class g<T> {
    public abstract boolean d();

    public abstract T b();

    public g<T> a(Executor executor, final c_2<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(g.this);
            }
        });
        return this;
    }
}
