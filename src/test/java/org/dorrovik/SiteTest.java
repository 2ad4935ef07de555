/*
 * Robolectric tests of picking an account on the home screen, of DorroVikActivity's web view and
 * of the clipboard stats prompt that view raises. The web view checks cover the sign-in URL, pull
 * to refresh, the back key, links to other hosts and logout. site() builds the web screen and
 * waits through AppTest.await until its WebView has loaded some URL, since the load may come after
 * setup returns. Framework members that are private or hidden are reached by reflection, so these
 * tests depend on those member names.
 */
package org.dorrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dorrovik.helper.ClipBoardHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Account choice, the site view and pasting from it; MAIN_URL is the site's own address here. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    static DorroVikActivity site() throws Exception {
        // Uses no intent extras, so the screen starts as from a plain start.
        DorroVikActivity site = Robolectric.buildActivity(DorroVikActivity.class).setup().get();
        AppTest.await(() -> shadowOf(webView(site)).getLastLoadedUrl() != null);
        return site;
    }

    static WebView webView(Activity site) {
        return site.findViewById(R.id.webView);
    }

    @Test
    public void pickedAccountIsSavedAndShownAndCancellingChangesNothing() {
        UploadProfileActivity home = AppTest.launch();
        home.findViewById(R.id.changeAccountButton).performClick();
        Intent picker = AppTest.assertAccountPicker(home);

        // An OK result carries the chosen name under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "agent@example.org"));
        // A cancel that follows, with null data, must leave the name picked before unchanged.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("agent@example.org", ((TextView) home.findViewById(R.id.accountTextView)).getText().toString());
        assertEquals("agent@example.org", PreferenceManager.getDefaultSharedPreferences(home).getString("googleaccount", ""));
    }

    @Test
    public void showAgentStateOpensTheSiteViewOnlyWithAnAccount() {
        UploadProfileActivity home = AppTest.launch();
        // Without an account the button starts the picker and shows the toast instead of opening
        // the site view.
        home.findViewById(R.id.showAgentStateButton).performClick();
        AppTest.assertAccountPicker(home);
        assertEquals(home.getString(R.string.select_account_and_try_again), ShadowToast.getTextOfLatestToast());

        // Clicking the button again on the same activity must now start the site view, so the
        // account is read at click time.
        AppTest.saveAccount();
        home.findViewById(R.id.showAgentStateButton).performClick();
        assertEquals(DorroVikActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void siteViewSignsInWithTheSavedAccountsToken() throws Exception {
        // With no saved account the site view loads MAIN_URL unchanged.
        assertEquals(AppConfig.MAIN_URL, shadowOf(webView(site())).getLastLoadedUrl());

        AppTest.saveAccount();
        // The token comes from the same stub call with the same scope, so the URLs match only if
        // the activity asks with this account and scope. In this stub the token depends only on
        // those two values.
        String token = GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), new Account("agent@example.org", "com.google"),
                "audience:server:client_id:" + AppConfig.GOOGLE_CLIENT_ID);
        assertEquals(AppConfig.MAIN_URL + "/?signin&access_token=" + token, shadowOf(webView(site())).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTheTopAndBackGoesBackInHistory() throws Exception {
        DorroVikActivity site = site();
        WebView webView = webView(site);
        SwipeRefreshLayout swipe = site.findViewById(R.id.swipeContainer);
        // dispatchOnScrollChanged is hidden, so it is called through reflection to fire the scroll
        // listeners as a real scroll would.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        // After scrolling 100 px down, refresh is disabled, so a pull only scrolls the page; back
        // at 0 it is enabled again.
        webView.scrollTo(0, 100);
        scrolled.invoke(swipe.getViewTreeObserver());
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        scrolled.invoke(swipe.getViewTreeObserver());
        assertTrue(swipe.isEnabled());

        // The refresh listener is a private field, mListener, read here so onRefresh can be called
        // without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        ShadowWebView shadow = shadowOf(webView);
        shadow.setCanGoBack(true);
        // With history, the back key is consumed and calls goBack.
        assertTrue(site.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadow.setCanGoBack(false);
        // Without history there is no second goBack, so the count stays at 1.
        site.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void linksToOtherHostsOpenElsewhereAndLogoutClosesTheSiteView() throws Exception {
        DorroVikActivity site = site();
        WebView webView = webView(site);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link to another host returns true, so the WebView does not load it, and an ACTION_VIEW
        // intent for the same URL is started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent view = shadowOf(site).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/page", view.getDataString());

        // A path on the site's own host returns false, so the WebView loads it itself and nothing
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppConfig.MAIN_URL + "/profile"));
        assertNull(shadowOf(site).getNextStartedActivity());
        assertFalse(site.isFinishing());

        // The logout URL also returns false, but it finishes the activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppConfig.MAIN_URL + "/?logout"));
        assertTrue(site.isFinishing());
    }

    @Test
    public void statsOnTheClipboardAfterAPauseOfferThePasteUpload() throws Exception {
        AppTest.copy(UploadTest.STATS);
        ActivityController<DorroVikActivity> controller = Robolectric.buildActivity(DorroVikActivity.class).setup();
        DorroVikActivity site = controller.windowFocusChanged(true).get();
        // The first focus gives no dialog, even with stats on the clipboard.
        assertNull(ShadowDialog.getLatestDialog());

        // After a pause and resume, the next focus shows the prompt.
        controller.pause().resume().windowFocusChanged(true);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The message includes the agent name, the time span, and the date and time joined by a
        // space.
        assertTrue(message.contains("AgentX") && message.contains("ALL TIME") && message.contains("2026-12-15 10:00:00"));
        AppTest.press(Dialog.BUTTON_POSITIVE);
        Intent paste = shadowOf(site).getNextStartedActivity();
        assertEquals("PASTE", paste.getAction());
        // The paste intent's action is PASTE, and its type carries the choice: the positive button
        // gives NOCOMMENT, the neutral button COMMENT.
        assertEquals("NOCOMMENT", paste.getType());

        controller.pause().resume().windowFocusChanged(true);
        AppTest.press(Dialog.BUTTON_NEUTRAL);
        assertEquals("COMMENT", shadowOf(site).getNextStartedActivity().getType());

        controller.pause().resume().windowFocusChanged(true);
        // The negative button starts nothing and only shows a toast.
        AppTest.press(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(site).getNextStartedActivity());
        assertEquals("Nevermind!", ShadowToast.getTextOfLatestToast());

        // The reset makes the null check below concern only this last round.
        ShadowDialog.reset();
        AppTest.copy("no stats here");
        controller.pause().resume().windowFocusChanged(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void clipboardRuleNeedsTheHeaderFirstAndTakesTheLastFullRow() {
        ClipBoardHelper clipboard = ClipBoardHelper.getInstance();
        AppTest.copy("Copied:\n" + UploadTest.STATS);
        // A line ahead of the header makes the clip irrelevant, so the header must start the clip.
        assertFalse(clipboard.isRelevantClip(RuntimeEnvironment.getApplication()));

        // Two full rows followed by a partial one. The MONTH row is matched, so the last row with
        // all seven fields is taken and the trailing partial row is skipped. As these asserts
        // show, group 1 is the time span and group 2 the agent name.
        AppTest.copy(UploadTest.STATS + "MONTH\tAgentY\tResistance\t2026-12-01\t09:00:00\t5\t100\npartial\trow");
        assertTrue(clipboard.isRelevantClip(RuntimeEnvironment.getApplication()));
        assertEquals("AgentY", clipboard.getMatcher().group(2));
        assertEquals("MONTH", clipboard.getMatcher().group(1));
    }
}
