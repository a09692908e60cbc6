/*
 * Stand-in for the tasks library's executors: a runs its commands on the main thread.
 */
package c.b.a.a.g;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class i {
    public static final Executor a = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };
}
