/*
 * Stand-in for the compat big-text notification style: a(text) sets the long text.
 */
package b.f.e;

public class h {
    public CharSequence text;

    public h a(CharSequence text) {
        this.text = text;
        return this;
    }
}
