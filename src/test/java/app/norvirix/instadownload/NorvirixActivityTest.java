package app.norvirix.instadownload;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NorvirixActivityTest {
    /** The device's MediaStore for the bucket query: bucket = folder under Pictures, datetaken = file time. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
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
    File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaDownload");
        Robolectric.setupContentProvider(Media.class, "media");
    }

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

    File pic(String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        f.setLastModified(time);
        return f;
    }

    List<String> shown(NorvirixActivity a) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) paths.add(((app.adapter.ImageAdapter2) list.getAdapter()).imageList.get(i).path);
        return list.getVisibility() == View.VISIBLE ? paths : null;
    }

    void addFromThread(NorvirixActivity a, String path) throws Exception {
        Thread t = new Thread(() -> a.addImage(path));
        t.start();
        t.join();
        settle();
    }

    @Test
    public void recentPicturesNewestFirstAndAddImage() throws Exception {
        NorvirixActivity a = launch();
        assertNull(shown(a));
        addFromThread(a, "/p/one.jpg");
        assertEquals(Arrays.asList("/p/one.jpg"), shown(a));
        addFromThread(a, "/p/two.jpg");
        assertEquals(Arrays.asList("/p/one.jpg", "/p/two.jpg"), shown(a));

        File old = pic("old.jpg", 1000000), now = pic("new.jpg", 2000000);
        a = launch();
        assertEquals(Arrays.asList(now.getPath(), old.getPath()), shown(a));
        addFromThread(a, "/p/three.jpg");
        assertEquals(Arrays.asList(now.getPath(), "/p/three.jpg", old.getPath()), shown(a));
    }
}
