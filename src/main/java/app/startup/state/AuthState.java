/*
 * Process-wide static strings that start empty; FcmTokenCallback writes fcmToken when its task
 * completes.
 */
package app.startup.state;

public class AuthState {
    public static String pushKey = "";
    public static String fcmToken = "";
}
