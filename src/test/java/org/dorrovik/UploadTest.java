/*
 * Robolectric tests of the upload screen sending screenshots and pasted stats to a UploadServer.
 * The server is started before each test on the port named by the upload.port system property and
 * stopped after it. Each test starts an upload by share intent, paste dialog or upload button,
 * then polls with AppTest.await until the center image shows the done or the failed drawable. It
 * then checks what the server kept: the comment, the lang, the file or the parsed stats. The
 * Gallery provider answers media Uris with a real file path.
 */
package org.dorrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.dorrovik.helper.ClipBoardHelper;

import uploadserver.UploadServer;

/** Screenshot and paste uploads against the stub upload server, which AppConfig points at here. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * A header of seven tab-separated names followed by one row of seven values. The trailing
     * newline lets other tests append more rows.
     */
    static final String STATS = "Time Span\tAgent Name\tAgent Faction\tDate (yyyy-mm-dd)\tTime (hh:mm:ss)\tLevel\tLifetime AP\n"
            + "ALL TIME\tAgentX\tEnlightened\t2026-12-15\t10:00:00\t8\t1234567\n";

    UploadServer server;
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startServer() throws Exception {
        // A new temporary directory for each test, so kept files from earlier tests are never in
        // it.
        server = new UploadServer(Integer.getInteger("upload.port"), Files.createTempDirectory("kept").toFile());
        // Without a saved account the upload screen opens the account picker instead of uploading.
        AppTest.saveAccount();
        // the animation library keeps its running animations in statics, which outlive a test
        ValueAnimator.clearAllAnimations();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * True only once the center image holds a drawable built from that resource id. That is how
     * tests tell done (cloud done) from failed (cloud off).
     */
    static boolean shows(UploadProfileActivity activity, int drawable) {
        ImageView center = activity.findViewById(R.id.centerImageView);
        return center.getDrawable() != null && shadowOf(center.getDrawable()).getCreatedFromResId() == drawable;
    }

    static File png(File dir) throws Exception {
        File file = File.createTempFile("shot", ".png", dir);
        // Writes a real 4x4 RGB PNG, so the image can be decoded; a null dir puts it in the system
        // temp directory.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The gallery's provider: it answers a screenshot's path for any content Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it before the share and the provider reads it during the query.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // addRow needs one value per column, so only a query asking for a single column is
            // answered, with path in that column.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static UploadProfileActivity share(File image) {
        return share(Uri.fromFile(image));
    }

    static UploadProfileActivity share(Uri image) {
        // The type is always image/png, whatever the Uri. setup runs the whole lifecycle, so the
        // screen has read the intent before this returns.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        return Robolectric.buildActivity(UploadProfileActivity.class, intent).setup().get();
    }

    @Test
    public void sharedScreenshotIsUploadedWithItsCommentAndShowsDone() throws Exception {
        File image = png(null);
        UploadProfileActivity activity = share(image);
        // Idling lets the screen's posted work finish before the comment is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.commentEditText)).setText("my stats");
        activity.findViewById(R.id.uploadButton).performClick();

        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_done_white_48dp));
        // Looked up by the file's name, which the helper sends as the part's filename.
        UploadServer.Upload kept = server.image(image.getName());
        assertEquals("my stats", kept.comment);
        assertEquals("en", kept.lang);
        // Without the delete preference the screenshot stays on disk.
        assertTrue(image.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showAgentStateButton).getVisibility());
    }

    @Test
    public void galleryScreenshotWithNeverCommentUploadsAtOnceAndIsDeleted() throws Exception {
        // The never-comment key comes from a string resource, while the delete key is a literal.
        prefs.edit().putBoolean(app.getString(R.string.settings_pref_never_comment), true).putBoolean("deletescreenshot", true).commit();
        File image = png(null);
        Gallery.path = image.getPath();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        UploadProfileActivity activity = share(Uri.parse("content://media/external/images/media/7"));

        // Waits for both the done icon and the deleted file.
        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_done_white_48dp) && !image.exists());
        assertTrue(server.image(image.getName()).image.isFile());
    }

    @Test
    public void screenshotThatCannotBeReadIsRefused() throws Exception {
        // A file under the app's own data directory must be refused with a toast. After 5 s of
        // looper time nothing has reached the server.
        File image = png(new File(app.getApplicationInfo().dataDir));
        UploadProfileActivity activity = share(image);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error. Try sharing with another app.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.revealFrameLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(server.image(image.getName()));

        // an app whose content Uri no provider answers with a file path
        ShadowToast.reset();
        // The toast was reset just before, so the assert sees only this share's toast.
        share(Uri.parse("content://org.example.photos/images/1"));
        assertEquals("Error. Try sharing with another app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastedStatsUploadAtOnceAndClearTheClipboard() throws Exception {
        prefs.edit().putBoolean("clearclipboard", true).commit();
        AppTest.copy(STATS);
        UploadProfileActivity activity = AppTest.launch();
        // The positive button uploads at once, without waiting for a comment.
        AppTest.press(Dialog.BUTTON_POSITIVE);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A cleared clipboard still holds a clip, with an empty text item.
        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_done_white_48dp) && clipboard.getPrimaryClip().getItemAt(0).getText().length() == 0);
        // The server keeps stats by header name, so Lifetime AP maps to the row's last value.
        assertEquals("1234567", server.agent("AgentX").stats.get("Lifetime AP"));
    }

    @Test
    public void pasteWithCommentWaitsForTheUploadButton() throws Exception {
        AppTest.copy(STATS);
        UploadProfileActivity activity = AppTest.launch();
        AppTest.press(Dialog.BUTTON_NEUTRAL);
        // Even after 5 s of looper time nothing is sent, because the neutral choice waits for the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(server.agent("AgentX"));

        ((TextView) activity.findViewById(R.id.commentEditText)).setText("level up");
        activity.findViewById(R.id.uploadButton).performClick();
        AppTest.await(() -> server.agent("AgentX") != null);
        assertEquals("level up", server.agent("AgentX").comment);
    }

    @Test
    public void pasteIntentFromTheSiteViewUploadsAtOnce() throws Exception {
        AppTest.copy(STATS);
        // The prompt comes only after a pause and resume, so the chain ends with those before the
        // focus event.
        DorroVikActivity site = Robolectric.buildActivity(DorroVikActivity.class).setup().pause().resume().windowFocusChanged(true).get();
        AppTest.press(Dialog.BUTTON_POSITIVE);
        Intent paste = shadowOf(site).getNextStartedActivity();

        // The intent from the site view, with action PASTE and type NOCOMMENT, is fed straight to
        // the upload screen.
        UploadProfileActivity activity = Robolectric.buildActivity(UploadProfileActivity.class, paste).setup().get();
        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_done_white_48dp));
        assertEquals("AgentX", server.agent("AgentX").stats.get("Agent Name"));
    }

    @Test
    public void refusedUploadShowsTheServersMessageDecodedAndKeepsTheClipboard() throws Exception {
        prefs.edit().putBoolean("clearclipboard", true).commit();
        // Dropping the last value leaves six fields under seven headers, which the server refuses
        // with the message checked below.
        AppTest.copy(STATS.replace("\t1234567", ""));
        UploadProfileActivity activity = AppTest.launch();
        AppTest.press(Dialog.BUTTON_POSITIVE);

        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_off_white_48pt));
        assertEquals("No stats row has as many fields as the header",
                ((TextView) activity.findViewById(R.id.centerTextView)).getText().toString());
        // The clipboard is not cleared when the upload fails, even with clearclipboard on.
        assertTrue(ClipBoardHelper.getInstance().isRelevantClip(app));
    }

    @Test
    public void uploadWithoutConnectionShowsErrorOccurredAndKeepsTheScreenshot() throws Exception {
        prefs.edit().putBoolean("deletescreenshot", true).commit();
        // With the server stopped, the connection fails and the screen shows its generic error
        // text.
        server.stop();
        File image = png(null);
        UploadProfileActivity activity = share(image);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.uploadButton).performClick();

        AppTest.await(() -> shows(activity, R.drawable.ic_cloud_off_white_48pt));
        assertEquals(app.getString(R.string.error_occurred),
                ((TextView) activity.findViewById(R.id.centerTextView)).getText().toString());
        // The delete preference is on, but a failed upload keeps the screenshot.
        assertTrue(image.exists());
    }
}
