/*
 * Splash screen that first checks both storage permissions. On API 23 and above, if either is
 * missing it requests both with code 201 and waits for onRequestPermissionsResult. Otherwise it
 * posts openMain through the handler, which starts NorvirixActivity after 4 seconds and finishes
 * the splash. The permission result either schedules the same delayed start or finishes with a
 * toast. Pressing back removes the pending runnable. On the first launch in a process it also
 * registers the widget and boot receivers on the application context, using the static
 * receiversOwner to skip this on later launches.
 */
package app.norvirix.instadownload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.widget.MyWidgetProvider;

/**
 * Splash screen. It waits for storage permissions, then opens NorvirixActivity after a fixed
 * delay.
 */
public class SplashActivity extends Activity {
    /** The application context on which the widget and boot receivers were registered. */
    private static Context receiversOwner;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        //If api 23 (MarshMallo) ask for run time permission
        boolean writeDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean readDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        // Below API 23 no runtime request is made and the delayed start is scheduled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (writeDenied || readDenied)) {
            // Code 201 must match the check in onRequestPermissionsResult. The array order (write,
            // then read) fixes the order of the grant results.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
        } else {
            scheduleMain();
        }
        // The receivers below are registered once for the application, not on every launch.
        if (receiversOwner == getApplicationContext()) {
            return;
        }
        receiversOwner = getApplicationContext();
        MyWidgetProvider widgetProvider = new MyWidgetProvider();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intentFilter.addAction("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
        intentFilter.addAction("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // Registered on the application context rather than the activity, so the receiver stays
        // registered after this splash finishes.
        getApplicationContext().registerReceiver(widgetProvider, intentFilter);

        BootReceiver bootReceiver = new BootReceiver();
        IntentFilter bootFilter = new IntentFilter();
        bootFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // 1000 is the highest priority that IntentFilter documents for app use.
        bootFilter.setPriority(1000);
        getApplicationContext().registerReceiver(bootReceiver, bootFilter);
    }

    /**
     * Created while the activity is constructed on the main thread, so openMain runs on the UI
     * thread.
     */
    Handler handler = new Handler();
    Runnable openMain = new Runnable() {
        @Override
        public void run() {
            // The splash finishes right after starting the main screen, so back from there does
            // not return to it.
            SplashActivity.this.startActivity(new Intent(SplashActivity.this.getApplicationContext(), NorvirixActivity.class));
            finish();
        }
    };

    private void scheduleMain() {
        // Fixed 4000 ms delay, counted from when permission is confirmed or from onCreate.
        this.handler.postDelayed(this.openMain, 4000L);
    }

    @Override
    public void onBackPressed() {
        try {
            // Removing the runnable keeps the main screen from opening after the user has backed
            // out of the splash.
            this.handler.removeCallbacks(this.openMain);
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 201) {
            return;
        }
        // An empty result array means the request was interrupted. Indices 0 and 1 are write and
        // read, in request order, and both must be granted; otherwise the splash closes.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Premission not granted", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        scheduleMain();
    }
}
