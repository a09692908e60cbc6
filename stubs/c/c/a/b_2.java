/*
 * Stand-in for TedPermission's listener: a() when every permission is granted, a(denied) otherwise.
 */
package c.c.a;

import java.util.List;

public interface b_2 {
    void a();

    void a(List<String> deniedPermissions);
}
