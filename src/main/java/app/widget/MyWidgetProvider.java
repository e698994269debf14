/*
 * Keeps the widget in step with the "isEnabled" flag in default SharedPreferences. onUpdate draws
 * every given widget from the stored flag. A tap returns here as ACTION_WIDGET_UPDATE_FROM_WIDGET,
 * flips the flag, starts ForegroundService or broadcasts the stop action, saves the new value and
 * redraws all instances. ACTION_WIDGET_UPDATE_FROM_ACTIVITY only redraws from the extra it carries
 * and leaves the stored flag alone.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.norvirix.instadownload.ForegroundService;
import app.norvirix.instadownload.R;

/**
 * Home-screen switch of the download service. It shows whether the service is on; a tap toggles
 * it the way the main screen's switch does.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, prefs.getBoolean("isEnabled", false)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate; it ignores
        // the custom actions below.
        super.onReceive(context, intent);
        if ("ACTION_WIDGET_UPDATE_FROM_WIDGET".equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The new state is the opposite of the stored one, which defaults to off, so the very
            // first tap turns the service on.
            boolean isEnabled = !prefs.getBoolean("isEnabled", false);
            if (isEnabled) {
                Intent service = new Intent(context, ForegroundService.class);
                service.setAction("app.norvirix.instadownload.foregroundservice.action.startforeground");
                context.startService(service);
            } else {
                context.sendBroadcast(new Intent("app.norvirix.instadownload.foregroundservice.action.stopforeground"));
            }
            // Saved with a synchronous commit, so a following onUpdate draws the new value.
            prefs.edit().putBoolean("isEnabled", isEnabled).commit();
            redraw(context, isEnabled);
        } else if ("ACTION_WIDGET_UPDATE_FROM_ACTIVITY".equals(intent.getAction())) {
            // When the intent has no extra, the widget is drawn as off.
            redraw(context, intent.getBooleanExtra("isEnabled", false));
        }
    }

    private void redraw(Context context, boolean isEnabled) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Redraws every instance of this provider, not only the one that was tapped.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)), buildViews(context, isEnabled));
    }

    private RemoteViews buildViews(Context context, boolean isEnabled) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setImageViewResource(R.id.widget_image, isEnabled ? R.drawable.app_icon_normal : R.drawable.app_icon_disabled);
        views.setTextViewText(R.id.widget_text, isEnabled ? "ON" : "OFF");
        Intent toggle = new Intent(context, MyWidgetProvider.class);
        toggle.setAction("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // A tap sends an explicit broadcast with the toggle action back to this provider.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, 0, toggle, 0));
        return views;
    }
}
