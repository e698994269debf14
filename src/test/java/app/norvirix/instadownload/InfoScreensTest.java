/*
 * Drives three information screens and checks what each loads and how each one exits. The
 * post-details screen gets a saved file path and must load an embed page for the post id in that
 * name. It then hides its loading text and sends back presses to the web history until none is
 * left. The privacy screen loads a remote page when a network is present and a bundled asset when
 * none is. The how-to pager moves a row of dots and swaps its next button for a finish button on
 * the last page.
 */
package app.norvirix.instadownload;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void postDetailsLoadTheEmbedPageOfThePostId() {
        // The expected URL carries ABC123, the text between the underscore and the extension of
        // abc_ABC123.jpg, so the post id is read from the file name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IFrameActivity.class);
        intent.putExtra("filePath", "/sdcard/Pictures/InstaDownload/abc_ABC123.jpg");
        IFrameActivity activity = Robolectric.buildActivity(IFrameActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("https://www.instagram.com/p/ABC123/embed/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The shadow web view never fires page callbacks itself, so onPageFinished is called by
        // hand to reach the activity's hide-the-loading-text step.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());

        // While the web view can go back, a back press calls goBack once and the activity stays
        // open; once it cannot, the same press finishes the activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyLoadsOnlineWhenConnectedAndTheAssetOffline() throws Exception {
        PrivacyPolicyActivity online = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = online.findViewById(R.id.webView1);
        // The progress dialog is the latest dialog shown during setup, and it must stay visible
        // until the page-finished callback dismisses it.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("https://privacy-policy.example/home", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://privacy-policy.example/home");
        assertFalse(wait.isShowing());
        online.findViewById(R.id.fback).performClick();
        assertTrue(online.isFinishing());

        // With no active network info, the next launch takes the offline branch: it loads the
        // bundled asset and shows the connect toast.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        PrivacyPolicyActivity offline = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals("file:///android_asset/Privacypolicy.html", shadowOf((WebView) offline.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());
        // The \A delimiter makes Scanner return the whole stream as one token, so this proves the
        // asset exists and holds HTML markup.
        try (InputStream page = offline.getAssets().open("Privacypolicy.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<html"));
        }
    }

    @Test
    public void howToPagesMoveTheDotAndFinishOnTheLastPage() {
        DemoPagerActivity activity = Robolectric.buildActivity(DemoPagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager_introduction);
        LinearLayout dots = activity.findViewById(R.id.viewPagerCountDots);
        View next = activity.findViewById(R.id.btn_next);
        View finish = activity.findViewById(R.id.btn_finish);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertSelectedDot(dots, 0);

        next.performClick();
        // Idling the main looper runs the pending scroll and page-change callbacks, so the dots
        // and buttons are updated before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertSelectedDot(dots, 1);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertSelectedDot(dots, 2);
        // On the third and last page the next button goes away and finish takes its place.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Checks each dot's source drawable: the selected one only at index selected, the non-selected
     * one everywhere else. For example, selected 1 with three dots expects non, selected, non.
     */
    private static void assertSelectedDot(LinearLayout dots, int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            Drawable dot = ((android.widget.ImageView) dots.getChildAt(i)).getDrawable();
            assertEquals(i == selected ? R.drawable.selecteditem_dot : R.drawable.nonselecteditem_dot, shadowOf(dot).getCreatedFromResId());
        }
    }
}
