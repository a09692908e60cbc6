/*
 * Stand-in for the scanner library's barcode result: a is the decoded code, whose a is its text.
 */
package c.d.a;

public class b_2 {
    public static class Code {
        public final String a;

        public Code(String text) {
            this.a = text;
        }
    }

    public final Code a;

    public b_2(String text) {
        this.a = new Code(text);
    }
}
