/*
 * Stand-in for the scanner library's size: a width, b height.
 */
package c.d.a;

public class q {
    public final int a;
    public final int b;

    public q(int width, int height) {
        this.a = width;
        this.b = height;
    }
}
