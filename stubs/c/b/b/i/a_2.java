/*
 * Stand-in for the instance-id result: a() gives the push token.
 */
package c.b.b.i;

public class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
