/*
 * Stand-in for the tasks library's completion listener: a(task) is called when the task is done.
 */
package c.b.a.a.g;

public interface c_2<T> {
    void a(g<T> task);
}
