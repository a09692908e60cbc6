/*
 * Sends the user to the store page of the given package so they can update from there; install()
 * uses the context and package name kept at construction.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// 스토어의 앱 페이지를 열어 업데이트하게 한다
public class AppInstaller {
    public Context context;
    public String packageName;

    public AppInstaller(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The context may be something other than an activity, and starting an activity from such
        // a context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
