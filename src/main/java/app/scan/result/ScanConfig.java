/*
 * Static settings read by the scan result code: role selects the student branches, and baseUrl and
 * eduKey go into the request URL.
 */
package app.scan.result;

public class ScanConfig {
    public static String eduKey;
    public static String baseUrl;
    public static String role;

    static {
        role = "";
        baseUrl = "";
        eduKey = "";
    }
}
