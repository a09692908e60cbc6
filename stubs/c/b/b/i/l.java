/*
 * Stand-in for the instance-id metadata: a(app) gives the app's sender id. No push project is
 * set up here, so the app's name stands for it.
 */
package c.b.b.i;

public class l {
    public static String a(String app) {
        return app;
    }
}
