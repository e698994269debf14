/*
 * Shows the embed page for a saved post in a WebView, deriving the post id from the "filePath"
 * extra that names a downloaded file. The id is the text between the last '_' and the last '.',
 * matching the names ForegroundService gives downloads. The loading text is hidden once the page
 * finishes, and Back navigates inside the WebView until it has no history.
 */
package app.norvirix.instadownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class IFrameActivity extends Activity {

    WebView webView;

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iframe);

        webView = findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String filePath = getIntent().getStringExtra("filePath");

        String fileName = new File(filePath).getName();
        // E.g. "abc_ABC.jpg" gives "ABC"; a name without '.', or with '_' after the last '.',
        // makes substring throw.
        String postId = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));


        webView.loadUrl("https://www.instagram.com/p/" + postId + "/embed/");

        // The client is set after loadUrl; its onPageFinished hides textView1 once loading
        // completes.
        webView.setWebViewClient(new EmbedWebViewClient());
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    final class EmbedWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            findViewById(R.id.textView1).setVisibility(View.GONE);

        }
    }
}
