/*
 * Hosts the site in a WebView, signing in with a Google ID token when one can be obtained for the
 * saved account. onCreate starts TokenAsyncTask, and its onPostExecute stores the token in
 * currentToken and calls loadWebView, which appends the token to the start URL. Swipe-to-refresh
 * reloads the page and is enabled only while the page is scrolled to the top. The Back key walks
 * web history, and links to other hosts open in an external app. After the activity has been
 * paused, regaining focus checks the clipboard through ClipBoardHelper and can offer to send it to
 * UploadProfileActivity.
 */
package org.dorrovik;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.GoogleAuthUtil;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;

import org.dorrovik.helper.ClipBoardHelper;

public class DorroVikActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Set in onPause and cleared only when a relevant clip triggers the dialog, so every focus
     * gain after a pause rechecks the clipboard until one is found.
     */
    boolean nextresumecheckClip =false; //if clip already found don't search again
    /**
     * Read by doInBackground and loadWebView; null or empty means no token is known yet.
     */
    public String currentToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_dorrovik);

        // WebView Stuff
        webView = (WebView) findViewById(R.id.webView);

        // SwipeRefresh Stuff
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // The spinner started by this gesture is stopped in onPageFinished of the client installed
        // by loadWebView.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        webView.reload();
                    }
                }
        );

        //Google Login Stuff
        new TokenAsyncTask(this).execute("");
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The listener is kept in a field so onStop can remove this exact instance. Without it,
        // each start would add another listener.
        mySwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Swipe is allowed only at scroll position 0, so a downward drag elsewhere scrolls
                // the page instead of triggering a refresh.
                if (webView.getScrollY()==0) mySwipeRefreshLayout.setEnabled(true); else mySwipeRefreshLayout.setEnabled(false);
            }
        });
    }

    @Override
    protected void onStop(){
        super.onStop();
        mySwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only from TokenAsyncTask.onPostExecute, after the token lookup has finished.
     */
    public void loadWebView(){
        WebViewClient clnt = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mySwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // Credentials are passed only when AUTHENTICATION is non-null, and it is declared
                // null.
                if (AppConfig.AUTHENTICATION != null) {
                    String pwd = new String(AppConfig.AUTHENTICATION.getPassword());
                    handler.proceed(AppConfig.AUTHENTICATION.getUserName(), pwd);
                }
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                String hostStr = Uri.parse(url).getHost();
                if (!("https://" + hostStr).equals(AppConfig.MAIN_URL)){
                    //Links outside the site are opened in an external app
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(it);
                    handled = true;
                }else {
                    // The logout link closes the activity. Returning false still lets the WebView
                    // load it.
                    if ((AppConfig.MAIN_URL + "/?logout").equals(url)) finish();
                }
                // Returning true stops the WebView from loading a link that has already been
                // handed off.
                return handled;
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(clnt);
        // With a null token the bare site is loaded. An empty token still adds the sign-in query
        // with an empty access_token.
        webView.loadUrl(AppConfig.MAIN_URL + (currentToken!=null?("/?signin&access_token=" + currentToken):""));
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Arms the clipboard check for the next time the window regains focus.
        nextresumecheckClip =true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            final ClipBoardHelper clp = ClipBoardHelper.getInstance();
            if (nextresumecheckClip && clp.isRelevantClip(this)) {
                nextresumecheckClip =false;
                final Intent it = new Intent(DorroVikActivity.this, UploadProfileActivity.class);
                // Both choices send action PASTE. The first listener passed sets type NOCOMMENT
                // and the second sets COMMENT.
                it.setAction("PASTE");
                clp.showDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        it.setType("NOCOMMENT");
                        startActivity(it);
                    }
                }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                it.setType("COMMENT");
                                startActivity(it);
                            }
                        }
                );
                return;
            }
        }
    }

    /**
     * Holds the activity only weakly, so a pending lookup does not keep a destroyed activity
     * alive. The string argument is ignored.
     */
    static class TokenAsyncTask extends AsyncTask<String, Integer, String> {
        private WeakReference<DorroVikActivity> activityReference;

        TokenAsyncTask(DorroVikActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected String doInBackground(String... args) {
            DorroVikActivity activity = activityReference.get();
            if (activity == null) return null;
            String token = activity.currentToken;
            // An existing token is reused. Otherwise the account name saved under "googleaccount"
            // is used, and an empty name skips the lookup and keeps the token unchanged.
            if (token==null || token.length()==0){
                String account = PreferenceManager.getDefaultSharedPreferences(activity).getString("googleaccount", "");
                if (account.length()>0) {
                    try {
                        // Requests an ID token scoped to the server client ID. On any exception
                        // the trace is printed and the token stays as it was, so the site loads
                        // without sign-in.
                        token = GoogleAuthUtil.getToken(activity,
                            new Account(account, "com.google"),
                            ("audience:server:client_id:" + AppConfig.GOOGLE_CLIENT_ID));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return token;
        }

        protected void onPostExecute(String result) {
            DorroVikActivity activity = activityReference.get();
            // Skips the update when the activity is gone or finishing, since loadWebView touches
            // its views.
            if (activity == null || activity.isFinishing()) return;

            activity.currentToken = result;
            activity.loadWebView();
        }
    }
}
