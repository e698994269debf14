/*
 * Application subclass that adds nothing to the framework's default startup.
 */
package app.norvirix.instadownload;

import android.app.Application;

public class MyApplication extends Application {
    public static final String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
