/*
 * Shows the privacy policy in a WebView with JavaScript enabled. When ConnectivityChecker reports
 * a connection it loads the remote page; otherwise it loads a bundled asset copy and shows a toast
 * asking the user to connect. A cancelable progress dialog is shown before loading and dismissed
 * by the WebViewClient's onPageFinished callback, or at once if loadUrl throws. The back image
 * simply calls onBackPressed.
 */
package app.norvirix.instadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class PrivacyPolicyActivity extends Activity {

    ImageView backButton;
    WebView webView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);


        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage("Please wait...");
        // Cancelable so the user can dismiss the dialog if the page never finishes loading.
        progressDialog.setCancelable(true);

        backButton = (ImageView) findViewById(R.id.fback);
        webView = (WebView) findViewById(R.id.webView1);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = PrivacyPolicyActivity.this;
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The dialog is dismissed here whether the load succeeded or failed, because
                // onReceivedError below does not dismiss it.
                progressDialog.dismiss();
                super.onPageFinished(view, url);
            }

            // Only reports the error text; closing the dialog is left to onPageFinished.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });
        // Connectivity decides the source: the remote page when online, the local asset otherwise.
        if (ConnectivityChecker.getInstance(getApplicationContext()).isConnected(getApplicationContext())) {
            this.progressDialog.show();
            try {
                this.webView.loadUrl("https://privacy-policy.example/home");

            } catch (Exception ex) {
                this.progressDialog.dismiss();

                return;
            }


        } else {
            this.progressDialog.show();
            try {
                // Offline fallback bundled with the app, so some policy text still appears without
                // a network connection.
                this.webView.loadUrl("file:///android_asset/Privacypolicy.html");
            } catch (Exception ex) {
                this.progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
        }


    }

}
