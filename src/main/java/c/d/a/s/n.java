/*
 * A comparator that orders q values by the score that metric c gives each one against the fixed
 * reference b, highest score first.
 */
package c.d.a.s;

import c.d.a.q;

import java.util.Comparator;

public class n implements Comparator<q> {
    public final q b;
    public final o c;

    public n(o metric, q reference) {
        this.c = metric;
        this.b = reference;
    }

    @Override
    public int compare(q first, q second) {
        float beforeComparison = this.c.a(first, this.b);
        float afterComparison = this.c.a(second, this.b);
        // The arguments are swapped to sort in descending order: scores of 0.2 for first and 0.8
        // for second give Float.compare(0.8, 0.2) = 1, so second comes first.
        return Float.compare(afterComparison, beforeComparison);
    }
}
