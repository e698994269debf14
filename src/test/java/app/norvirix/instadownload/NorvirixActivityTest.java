/*
 * Exercises the main screen through several paths. These are its recent-pictures list, the on/off
 * switch and the foreground-service and widget broadcasts it causes, the buttons that open other
 * screens, and the long-press actions on a picture. The maker-specific auto-start dialog and the
 * rate prompt shown when returning from the downloads screen are covered too. A fake provider
 * under the "media" authority answers the bucket query from real files, so list order follows file
 * modification times. The activity does work on AsyncTask threads, so each step calls settle
 * before checking. Default shared preferences carry state from one launch to the next within a
 * test.
 */
package app.norvirix.instadownload;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NorvirixActivityTest {
    /** The device's MediaStore for the bucket query: bucket = folder under Pictures, datetaken = file time. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Lists the folder named by args[0] under public Pictures, sorted by modification time,
         * and reverses the order when the sort asks for datetaken descending. It returns an empty
         * cursor for any other selection or a missing folder. Only _data holds a real value; every
         * _id is 0. For example, files saved at 1000 and 2000 come back newer first.
         */
        public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            File[] fs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), args[0]).listFiles();
            if (!"bucket_display_name = ?".equals(sel) || fs == null) return c;
            Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
            if ("datetaken DESC".equals(sort)) Collections.reverse(Arrays.asList(fs));
            for (File f : fs) c.addRow(new Object[]{0, f.getPath()});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Registering the provider under "media" routes the activity's media queries to the fake
        // one above.
        Robolectric.setupContentProvider(Media.class, "media");
        UserSteps.useCard();
    }

    /**
     * Polls up to 100 times. Each pass sleeps 20 ms of real time and advances the main looper 20
     * ms, then returns once no AsyncTask worker is active and the looper has nothing due. After
     * about two seconds it returns anyway, without failing.
     */
    void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    NorvirixActivity launch() throws Exception {
        NorvirixActivity a = Robolectric.buildActivity(NorvirixActivity.class).setup().get();
        settle();
        return a;
    }

    /**
     * Returns the adapter's paths in display order, or null when the list view is not visible. A
     * null result therefore means the list is hidden, not merely empty.
     */
    List<String> shown(NorvirixActivity a) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) paths.add(((app.adapter.ImageAdapter2) list.getAdapter()).imageList.get(i).path);
        return list.getVisibility() == View.VISIBLE ? paths : null;
    }

    /**
     * The call runs on a worker thread that is joined first, so it comes from off the main thread.
     * settle then lets anything it posted run before the list is read.
     */
    void addFromThread(NorvirixActivity a, String path) throws Exception {
        Thread t = new Thread(() -> a.addImage(path));
        t.start();
        t.join();
        settle();
    }

    @Test
    public void recentPicturesNewestFirstAndAddImage() throws Exception {
        NorvirixActivity a = launch();
        // With no saved pictures, the list starts hidden.
        assertNull(shown(a));
        addFromThread(a, "/p/one.jpg");
        assertEquals(Arrays.asList("/p/one.jpg"), shown(a));
        addFromThread(a, "/p/two.jpg");
        assertEquals(Arrays.asList("/p/one.jpg", "/p/two.jpg"), shown(a));

        File old = UserSteps.save("old.jpg", 1000), now = UserSteps.save("new.jpg", 2000);
        a = launch();
        // Two saved files come back newest first. The added path lands right after the first item,
        // not at the head or the end: new, three, old. The earlier one, two fits the same rule.
        assertEquals(Arrays.asList(now.getPath(), old.getPath()), shown(a));
        addFromThread(a, "/p/three.jpg");
        assertEquals(Arrays.asList(now.getPath(), "/p/three.jpg", old.getPath()), shown(a));
    }

    /**
     * Drains the started-service queue, checks that each entry is a start-foreground request and
     * returns how many there were. Because it drains, each call counts only the starts since the
     * previous call.
     */
    int services() {
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; n++)
            assertEquals("app.norvirix.instadownload.foregroundservice.action.startforeground", i.getAction());
        return n;
    }

    /**
     * Lists each broadcast action, adding =true or =false when it carries isEnabled, then clears
     * the record so the next call sees only new broadcasts. For example:
     * "ACTION_WIDGET_UPDATE_FROM_ACTIVITY=true ".
     */
    String broadcasts() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) sb.append(i.getAction()).append(i.hasExtra("isEnabled") ? "=" + i.getBooleanExtra("isEnabled", false) : "").append(' ');
        shadowOf(app).clearBroadcastIntents();
        return sb.toString();
    }

    @Test
    public void switchTurnsTheServiceOnAndOffAndIsRestored() throws Exception {
        NorvirixActivity a = launch();
        CheckBox sw = a.findViewById(R.id.switch_compat2);
        View insta = a.findViewById(R.id.openInsta), dl = a.findViewById(R.id.btnDownload), icon = a.findViewById(R.id.viewimagebtn);
        // The switch starts off, so both action buttons are disabled and no service has been
        // started.
        assertFalse(insta.isEnabled() || dl.isEnabled());
        assertEquals(0, services());

        sw.performClick();
        assertTrue(insta.isEnabled() && dl.isEnabled());
        // mResource is the image view's internal record of the resource it was set from, read here
        // to tell the enabled icon from the disabled one.
        assertEquals(R.drawable.app_icon_normal, (int) ReflectionHelpers.getField(icon, "mResource"));
        assertEquals(1, services());
        assertTrue(prefs.getBoolean("isEnabled", false));
        assertEquals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY=true ", broadcasts());

        // Turning the switch off sends a stop-foreground broadcast ahead of the widget update and
        // starts no service.
        sw.performClick();
        assertFalse(insta.isEnabled() || dl.isEnabled());
        assertEquals(R.drawable.app_icon_disabled, (int) ReflectionHelpers.getField(icon, "mResource"));
        assertEquals(0, services());
        assertFalse(prefs.getBoolean("isEnabled", true));
        assertEquals("app.norvirix.instadownload.foregroundservice.action.stopforeground ACTION_WIDGET_UPDATE_FROM_ACTIVITY=false ", broadcasts());

        // The third click turns the switch back on. services() discards that start, so the
        // relaunch below is counted on its own.
        sw.performClick();
        services();
        a = launch();
        assertTrue(((CheckBox) a.findViewById(R.id.switch_compat2)).isChecked());
        assertTrue(a.findViewById(R.id.openInsta).isEnabled() && a.findViewById(R.id.btnDownload).isEnabled());
        assertEquals(1, services());

        // With vCode reset to 0, the next launch is expected to record two service starts and then
        // overwrite vCode with the installed versionCode.
        prefs.edit().putInt("vCode", 0).commit();
        launch();
        assertEquals(2, services());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs.getInt("vCode", 0));
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        NorvirixActivity a = launch();
        ShadowActivity s = shadowOf(a);
        a.findViewById(R.id.switch_compat2).performClick();
        // While no such app is known to the package manager, the button opens the store page. Once
        // a launcher activity is registered for that package, the same button starts it.
        a.findViewById(R.id.openInsta).performClick();
        assertEquals("market://details?id=com.instagram.android", s.getNextStartedActivity().getDataString());
        ComponentName insta = new ComponentName("com.instagram.android", "com.instagram.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(insta);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(insta, f);
        a.findViewById(R.id.openInsta).performClick();
        assertEquals(insta, s.getNextStartedActivity().getComponent());

        // Both buttons open the downloads screen for a result with request code 999, which back()
        // later answers.
        for (int id : new int[]{R.id.viewimagebtn, R.id.btnDownload}) {
            a.findViewById(id).performClick();
            ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
            assertEquals(MyDownloadsActivity.class.getName(), r.intent.getComponent().getClassName());
            assertEquals(999, r.requestCode);
        }
        a.findViewById(R.id.btnprivacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnHowTo).performClick();
        assertEquals(DemoPagerActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Long-presses the item at pos, checks the dialog title and picks item which. It then settles
     * and returns the next started activity, or null. The indices used below are 0 details, 1
     * share, 2 repost, 3 delete and 4 wallpaper.
     */
    Intent act(RecyclerView list, int pos, int which) throws Exception {
        list.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take Action", shadowOf(d).getTitle());
        shadowOf(d).clickOnItem(which);
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void itemTapOpensViewerAndLongPressActions() throws Exception {
        // Saved at 3000, 2000 and 1000, the list reads a, b, c, so position 1 is b.jpg.
        File f0 = UserSteps.save("a.jpg", 3000), f1 = UserSteps.save("b.jpg", 2000), f2 = UserSteps.save("c.jpg", 1000);
        NorvirixActivity a = launch();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(StoryViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("position", -1));

        i = act(list, 1, 0);
        assertEquals(IFrameActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(f1.getPath(), i.getStringExtra("filePath"));

        i = act(list, 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The chooser wraps a send intent whose stream is a content Uri from the app's provider
        // authority, pointing at the saved file.
        Uri u = ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.norvirix.instadownload.provider", u.getAuthority());
        assertTrue(u.getPath().endsWith("/InstaDownload/b.jpg"));

        i = act(list, 1, 2);
        assertEquals("com.instagram.android", i.getPackage());
        assertEquals(u, i.getParcelableExtra(Intent.EXTRA_STREAM));
        // With checkActivities on, starting an activity that nothing resolves throws. The repost
        // then yields a toast, and no started activity is recorded.
        shadowOf(app).checkActivities(true);
        assertNull(act(list, 1, 2));
        assertEquals("Instagram is not installed on your phone to perform repost", ShadowToast.getTextOfLatestToast());

        // Delete asks for confirmation first. Only the positive button removes the file, passes
        // its path to the media scanner and drops it from the list, leaving a and c.
        act(list, 1, 3);
        assertTrue(f1.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(f1.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f1.getAbsolutePath()));
        assertEquals(Arrays.asList(f0.getPath(), f2.getPath()), shown(a));

        act(list, 1, 4);
        assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());
        assertEquals(8, WallpaperShadow.set.getWidth());
    }

    @Test
    public void autoStartDialogOnceOnListedMakersOnly() throws Exception {
        // Build.MANUFACTURER is a static field that later tests also read, so the real value is
        // kept and restored in finally.
        String maker = Build.MANUFACTURER;
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "xiaomi");
        try {
            // No activity resolves an auto-start screen for this maker, so pressing the positive
            // button falls back to the no-permission toast.
            shadowOf(app).checkActivities(true);
            launch();
            androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Auto Start Permission", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(app.getString(R.string.auto_start_per), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            // The first display sets isFirsTime. On the next launch no new dialog appears, so the
            // latest dialog is still the same object.
            assertTrue(prefs.getBoolean("isFirsTime", false));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("This device not Need Special Permission!", ShadowToast.getTextOfLatestToast());
            assertFalse(d.isShowing());
            launch();
            assertSame(d, ShadowDialog.getLatestDialog());

            enableOpens("xiaomi", new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            enableOpens("oneplus", new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    /** On a first launch as this maker, ENABLE opens the maker's auto-start screen. */
    void enableOpens(String maker, ComponentName screen) throws Exception {
        // Clearing preferences resets the first-time flag so the dialog shows again. Registering
        // the screen lets the start resolve while checkActivities is still on.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        prefs.edit().clear().commit();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        launch();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(screen, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * Clicks the icon button and delivers RESULT_OK to the activity for the downloads request it
     * started. Returns the alert shown in response, or null when the latest alert is the same one
     * as before.
     */
    AlertDialog back(NorvirixActivity a) throws Exception {
        a.findViewById(R.id.viewimagebtn).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == before ? null : d;
    }

    @Test
    public void rateDialogOnSecondAndFourthReturnUntilNeverRate() throws Exception {
        NorvirixActivity a = launch();
        assertNull(back(a));
        back(a).dismiss();
        assertNull(back(a));
        back(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=app.norvirix.instadownload", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("neverRate", false));
        prefs.edit().putInt("rateCount", 1).commit();
        assertNull(back(a));
    }
}
