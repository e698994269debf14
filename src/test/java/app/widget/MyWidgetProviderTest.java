/*
 * Checks that the widget, ForegroundService, the isEnabled preference and the main activity's
 * switch stay in step. One widget is created while isEnabled is true. Widget taps, the service
 * notification's stop action and the switch then each flip the state, and the widget text is read
 * back after each change. The test is one sequence: each step starts from the state the previous
 * one left.
 */
package app.widget;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.norvirix.instadownload.ForegroundService;
import app.norvirix.instadownload.NorvirixActivity;
import app.norvirix.instadownload.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow creates widgets and returns their inflated views.
     */
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    String shown(int id) {
        // Broadcasts and posted redraws run only when the main looper idles, so this idles before
        // reading the text.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_text)).getText().toString();
    }

    boolean enabled() {
        // A missing key counts as off.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", false);
    }

    void tap(int id) {
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
    }

    @Test
    public void tapTogglesServiceAndRedraws() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isEnabled", true).commit();
        // Created before the widget, so the first tap's stop broadcast has a running instance to
        // stop.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        assertEquals("ON", shown(id));

        // a tap while on sends the stop broadcast: the running service stops
        tap(id);
        assertEquals("OFF", shown(id));
        assertFalse(enabled());
        // isStoppedBySelf is true once the service has called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroyed before the next tap, so a fresh instance is built from the start request.
        service.destroy();

        tap(id);
        assertEquals("ON", shown(id));
        assertTrue(enabled());
        // Robolectric records startService instead of running it, so the recorded intent is used
        // to build the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ForegroundService.class, started).create();

        // STOP on the service's notification: isEnabled=false, the widget redraws, the service stops
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first action's PendingIntent acts as a tap on it; 101 is the id the
        // notification is looked up by.
        shadowOf(nm).getNotification(101).actions[0].actionIntent.send();
        assertEquals("OFF", shown(id));
        assertFalse(enabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the main switch redraws the widget through ACTION_WIDGET_UPDATE_FROM_ACTIVITY
        NorvirixActivity main = Robolectric.buildActivity(NorvirixActivity.class).setup().get();
        main.findViewById(R.id.switch_compat2).performClick();
        assertEquals("ON", shown(id));
        service.destroy();
    }
}
