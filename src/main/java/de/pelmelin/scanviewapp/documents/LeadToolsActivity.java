/*
 * Hosts a local HTML viewer in a WebView and, once the page has loaded, passes it the item id, the
 * session data, the credentials and the service URLs. Those values are gathered from the intent,
 * from the Scanview connection and from the app's private preferences. They are inserted as
 * escaped single-quoted JavaScript string arguments. A Java object is exposed to the page under
 * the name "app".
 */
package de.pelmelin.scanviewapp.documents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.WebAppInterface;
import de.pelmelin.scanviewapp.helpers.ScanviewCaller;

public class LeadToolsActivity extends Activity {

    private WebView mWebView;

    public ScanviewCaller scanviewCaller = new ScanviewCaller();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leadtool_viewer);

        mWebView = findViewById(R.id.activity_leadtools_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Read later inside onPageFinished; a missing LeadtoolsServiceUrl or LeadtoolsServiceHost
        // becomes an empty string.
        final SharedPreferences preferences = getSharedPreferences("de.pelmelin.scanviewapp", Context.MODE_PRIVATE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                final String itemId = getIntent().getStringExtra("ItemId");

                // Sets up the connection before its server URL, user, password, session id and
                // base URL are read below.
                scanviewCaller.setupScanview(getApplicationContext());

                final String scanviewServerUrl = scanviewCaller.scanview.getScanviewServerUrl();
                final String leadtoolsServiceUrl = preferences.getString("LeadtoolsServiceUrl", "");
                final String scanviewUserName = scanviewCaller.scanview.getUserName();
                final String scanviewPassword = scanviewCaller.scanview.getPassword();
                final String scanviewSessionId = scanviewCaller.scanview.getSessionId();
                // The image service URL is the host preference with the connection's base URL
                // appended directly, with no separator added.
                final String scanviewImageServiceUrl = preferences.getString("LeadtoolsServiceHost", "") + scanviewCaller.scanview.getBaseUrl();
                // Calls the page's SetParams with seven string arguments in this fixed order; it
                // runs in onPageFinished so the page's script exists when it is called.
                mWebView.loadUrl("javascript:SetParams('"
                        + escapeJs(itemId)
                        + "','"
                        + escapeJs(scanviewSessionId)
                        + "','"
                        + escapeJs(scanviewUserName)
                        + "','"
                        + escapeJs(scanviewPassword)
                        + "','"
                        + escapeJs(scanviewServerUrl)
                        + "','"
                        + escapeJs(leadtoolsServiceUrl)
                        + "','"
                        + escapeJs(scanviewImageServiceUrl)
                        + "')");
            }
        });
        // Registered before the page is loaded, so the script can use "app" from the start.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "app");
        mWebView.loadUrl("file:///android_asset/wwwroot/viewer.html");
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; e.g. O'Brien becomes O\'Brien. A null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
