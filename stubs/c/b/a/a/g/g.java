/*
 * Stand-in for the tasks library's task: d() tells whether it succeeded, b() gives its result.
 */
package c.b.a.a.g;

public abstract class g<T> {
    public abstract boolean d();

    public abstract T b();
}
