/*
 * Robolectric tests of the home screen, the credits screen and the settings screen, together with
 * static helpers that SiteTest and UploadTest share. The helpers build the home screen from a
 * launcher intent, seed the saved account and the clipboard, click dialog buttons and advance the
 * main looper. All tests in the document then start from the same setup. The helpers that read the
 * latest dialog, toast or started activity depend on Robolectric's per-test shadow state, so they
 * only see what the current test produced.
 */
package org.dorrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, credits and settings, and the helpers that the other screens' tests share. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Each call builds a new activity through the whole create, start and resume sequence, so
     * preferences written before the call are read by it. Window focus is sent too: the paste
     * tests press a dialog right after launch and rely on it having appeared by then.
     */
    static UploadProfileActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), UploadProfileActivity.class);
        return Robolectric.buildActivity(UploadProfileActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * commit writes synchronously, so a launch that follows sees the account. The key is the same
     * one SiteTest reads back after picking.
     */
    static void saveAccount() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("googleaccount", "agent@example.org").commit();
    }

    /** Checks that the activity's next start is the account picker, for request code 1, and returns its intent. */
    static Intent assertAccountPicker(Activity activity) {
        // Consumes the next activity started for a result, so a second call sees the one started
        // after it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        // Only the components are compared, not the extras: the intent must name the same activity
        // as the framework's account chooser for Google accounts.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null).getComponent(),
                picker.intent.getComponent());
        return picker.intent;
    }

    static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /**
     * Runs up to 150 rounds. Each round sleeps 40 ms of real time, so background work such as the
     * HTTP upload can progress, then runs 200 ms of main-looper time. That gives at most about 6 s
     * of wall clock and 30 s of looper time.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("stats", text));
    }

    /**
     * The button is a Dialog constant such as BUTTON_POSITIVE, and the latest dialog must be a
     * support AlertDialog, or the cast throws. Idling afterwards runs what the click posted.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeScreenShowsTheSavedAccountOrNone() {
        TextView account = launch().findViewById(R.id.accountTextView);
        // On the first launch no account has been saved yet.
        assertEquals("no account selected", account.getText().toString());

        saveAccount();
        account = launch().findViewById(R.id.accountTextView);
        assertEquals("agent@example.org", account.getText().toString());
    }

    @Test
    public void creditsButtonShowsTheCreditsAsStyledText() {
        UploadProfileActivity home = launch();
        home.findViewById(R.id.viewCreditsAndLicenseButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CreditsAndLicenseActivity.class.getName(), started.getComponent().getClassName());

        CreditsAndLicenseActivity credits = Robolectric.buildActivity(CreditsAndLicenseActivity.class, started).setup().get();
        String text = ((TextView) credits.findViewById(R.id.creditsTextView)).getText().toString();
        assertTrue(text.contains("Credits"));
        // A "<" left in the text would mean the markup was shown as source instead of rendered.
        assertFalse(text.contains("<"));
    }

    @Test
    public void settingSwitchedInTheSettingsScreenIsReadByTheUploadScreen() throws Exception {
        UploadProfileActivity home = launch();
        home.findViewById(R.id.viewSettingsButton).performClick();
        // The settings button opens a popup menu rather than the screen. The menu's list is found
        // inside the popup, and its first item starts the settings screen.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), started.getComponent().getClassName());

        // the first switch is never-comment: with it on, a shared screenshot uploads at once, which
        // without an account opens the account picker with a toast instead of waiting for the button
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, started).setup().get();
        settings.getListView().performItemClick(null, 0, 0);
        UploadProfileActivity upload = UploadTest.share(File.createTempFile("shot", ".png"));
        // Idling runs the work the shared screenshot posted, so the picker has been started before
        // the check.
        shadowOf(upload.getMainLooper()).idle();
        assertAccountPicker(upload);
        assertEquals(upload.getString(R.string.select_account_and_try_again), ShadowToast.getTextOfLatestToast());
    }
}
