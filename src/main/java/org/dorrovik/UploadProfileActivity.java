/*
 * Runs the screen that uploads a shared screenshot, or text pasted from the clipboard, to a server
 * and shows the result through animations. A share intent is resolved to a file path in onCreate,
 * while a paste arrives through a "PASTE" intent in onResume or through a clipboard dialog once
 * the window gains focus. Both paths fill currentFileUri and post startRevealAnimation. They then
 * call startUploadProcess right away or wait for the upload button. startUploadProcess checks the
 * chosen Google account, then runs uploadFile on a worker thread between startUploadAnimation and
 * showUploadResultAnimation. Settings kept in default SharedPreferences ("googleaccount",
 * "deletescreenshot", "clearclipboard") link the account picker, the upload and the cleanup after
 * it.
 */
package org.dorrovik;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.nineoldandroids.animation.Animator;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;

import org.dorrovik.exceptions.DorroVikException;
import org.dorrovik.helper.ClipBoardHelper;
import org.dorrovik.helper.HttpUrlConnectionHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UploadProfileActivity extends AppCompatActivity {

    // activity_upload layout processing related, updates and animations
    private ImageView settingsButton;
    private RelativeLayout revealRelativeLayout;
    private RevealFrameLayout revealFrameLayout;
    private ImageView centerImageView;
    private ProgressBar centerProgressBar;
    private TextView centerTextView;
    private Button showDorroVikButton;
    private TextView accountTextView;
    private TextView hintTextView;
    private Button changeAccountButton;
    private Button viewCreditsAndLicenseButton;
    private Button uploadButton;
    private EditText commentEditText;
    private ImageView previewImageView;
    private CheckBox deleteScreenshotButton;
    private RelativeLayout uploadRelativeLayout;

    /**
     * Kept as a field so anonymous listeners and runnables can pass the activity as a Context
     * without writing UploadProfileActivity.this.
     */
    private final Context context = this;
    /**
     * Holds a file system path for a shared image, or the pasted text itself for a paste.
     * uploadFile sends it as the payload and the screenshot cleanup deletes it as a file.
     */
    private String currentFileUri = null;
    private String currentToken = null;
    /**
     * Chooses the paste endpoint in uploadFile and the clipboard cleanup instead of the file
     * cleanup after an upload. Only uploadPaste sets it, and nothing in this class sets it back to
     * false.
     */
    private boolean isPaste = false;
    /**
     * True means the next gain of window focus offers the clipboard dialog. onPause sets it and
     * onWindowFocusChanged uses it up, so the check runs once per return to the screen. onResume
     * clears it when a "PASTE" intent is already handling the clip.
     */
    boolean nextresumecheckClip=true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super.attachBaseContext, so every view inflated later
        // by setContentView picks up the default font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/coda.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public final String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_upload_profile);

        // get all views
        settingsButton = (ImageView) findViewById(R.id.viewSettingsButton);
        revealRelativeLayout = (RelativeLayout) findViewById(R.id.revealRelativeLayout);
        revealFrameLayout = (RevealFrameLayout) findViewById(R.id.revealFrameLayout);
        centerImageView = (ImageView) findViewById(R.id.centerImageView);
        centerProgressBar = (ProgressBar) findViewById(R.id.centerProgressBar);
        centerTextView = (TextView) findViewById(R.id.centerTextView);
        showDorroVikButton = (Button) findViewById(R.id.showAgentStateButton);
        accountTextView = (TextView) findViewById(R.id.accountTextView);
        hintTextView =  (TextView) findViewById(R.id.hintTextView);
        changeAccountButton = (Button) findViewById(R.id.changeAccountButton);
        viewCreditsAndLicenseButton = (Button) findViewById(R.id.viewCreditsAndLicenseButton);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        previewImageView = (ImageView) findViewById(R.id.previewImageView);
        deleteScreenshotButton = (CheckBox) findViewById(R.id.deleteScreenshotButton);
        uploadRelativeLayout = (RelativeLayout) findViewById(R.id.uploadRelativeLayout);

        // The reveal layer stays hidden until startRevealAnimation. A plain launch with no share
        // or paste therefore shows only the account and settings screen.
        revealFrameLayout.setVisibility(View.INVISIBLE);

        // update account text view
        updateAccountTextView();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The popup is created on each tap and anchored to the tapped view.
                PopupMenu popupMenu = new PopupMenu(context, view,
                        Gravity.BOTTOM,
                        R.attr.actionOverflowMenuStyle, 0);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.main_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Only this item is handled, and it opens the preferences screen.
                        // Returning false for any other item lets the menu's default handling run.
                        if (item.getItemId() == R.id.album_overflow_rename) {
                            Intent intent = new Intent(context, PreferenceActivity.class);
                            startActivity(intent);
                            return true;
                        }

                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved state is applied before the listener is attached, so this setChecked call does
        // not write the same value straight back.
        deleteScreenshotButton.setChecked(prefs.getBoolean("deletescreenshot", false));

        deleteScreenshotButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved immediately. The worker in startUploadProcess reads the
                // value only after a successful upload, so a change made before that point still
                // applies.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("deletescreenshot", isChecked);
                editor.apply();
            }
        });

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // When a credential is configured, it becomes the process-wide default, and every
        // HttpURLConnection that meets an authentication challenge uses it.
        if (AppConfig.AUTHENTICATION != null) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return AppConfig.AUTHENTICATION;
                }
            });

        }
        // Runtime permissions exist only from API 23. Read access is needed for the shared image
        // file, and write access is requested with it because a screenshot may be deleted after
        // upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }}

        // Only an ACTION_SEND with an image MIME type starts the share flow. Any other launch
        // leaves the form hidden.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (imageUri != null) {
                    // strip the "file://" scheme
                    String fileUri = imageUri.toString().substring(7);
                    if (!new File(fileUri).isFile()) {
                        // cannot read the file, try to get image path from gallery
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = null;

                        try {
                            // The DATA column holds the image's file path. A null cursor, a
                            // missing column or an empty result all throw into the catch below.
                            cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                            assert cursor != null;
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            cursor.moveToFirst();
                            fileUri = cursor.getString(columnIndex);
                        } catch (Exception e) {
                            // no cursor, no path column or no row: the provider gives no file path
                            Toast.makeText(context, "Error. Try sharing with another app.", Toast.LENGTH_LONG).show();
                            // The return leaves the screen in its launch state, with the form
                            // hidden and no file stored.
                            return;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // hide account change button and hint
                    settingsButton.setVisibility(View.GONE);
                    hintTextView.setVisibility(View.INVISIBLE);
                    changeAccountButton.setVisibility(View.INVISIBLE);
                    viewCreditsAndLicenseButton.setVisibility(View.INVISIBLE);

                    try {
                        File imgFile = new File(fileUri);
                        // A file inside the app's own data directory is refused by throwing into
                        // the catch below. That way it shows the same toast as any other failure,
                        // and currentFileUri stays null.
                        if (isInsideAppDataDir(imgFile)) {
                            throw new IOException("Unsupported file location");
                        }
                        // A missing file gets no preview, but its path is still stored and the
                        // upload is still attempted.
                        if (imgFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            previewImageView.setImageBitmap(bitmap);
                        }
                        currentFileUri = fileUri;
                        // The reveal reads the layout's size, which is zero before the first
                        // layout pass. Posting defers it until the view has been measured.
                        revealFrameLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                startRevealAnimation();
                            }
                        });
                        // With the "never comment" setting on, the comment form is skipped and the
                        // upload starts at once. startUploadProcess posts its work after the
                        // reveal runnable, so the reveal begins first.
                        if(
                                PreferenceManager.getDefaultSharedPreferences(context)
                                        .getBoolean(
                                                getString(R.string.settings_pref_never_comment),false))
                            startUploadProcess(currentFileUri);
                    } catch (Exception e) {
                        Toast.makeText(context, "Error. Try sharing with another app.", Toast.LENGTH_LONG).show();
                    }


                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. A path that
     * only spells its way into the data directory is therefore caught as well.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator keeps a sibling directory whose name merely starts with the data dir from
        // matching. With dataDir "/data/data/org.dorrovik", "/data/data/org.dorrovikX/a.png"
        // is accepted and "/data/data/org.dorrovik/a.png" is rejected.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Runs on each return of focus, through onWindowFocusChanged. It returns silently when the
     * helper finds no relevant clip. Otherwise the first listener uploads the paste right away and
     * the second opens the comment form first.
     */
    public void handleClipboard() {
        ClipBoardHelper clp = ClipBoardHelper.getInstance();
        if(!clp.isRelevantClip(this)) return;
        clp.showDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                uploadPaste(false);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                uploadPaste(true);
            }
        });
    }

    /**
     * Mirrors the share setup in onCreate. The payload is the clipboard text instead of a file
     * path, and isPaste routes the upload to the paste endpoint.
     */
    private void uploadPaste(boolean withComment) {
        isPaste = true;
        centerImageView.setVisibility(View.GONE);
        centerTextView.setVisibility(View.GONE);
        showDorroVikButton.setVisibility(View.GONE);
        currentFileUri = ClipBoardHelper.getInstance().getPasteData();

        // hide account change button and hint
        settingsButton.setVisibility(View.GONE);
        hintTextView.setVisibility(View.INVISIBLE);
        changeAccountButton.setVisibility(View.INVISIBLE);
        viewCreditsAndLicenseButton.setVisibility(View.INVISIBLE);
        // A paste has no file to delete, so the screenshot option is hidden.
        deleteScreenshotButton.setVisibility(View.INVISIBLE);

        revealFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                startRevealAnimation();
            }
        });
        // With a comment requested, the form stays open and onUploadButtonClick starts the upload
        // later.
        if(!withComment)
            startUploadProcess(currentFileUri);
    }

    public void onShowDorroVikButtonClick(View v) {
        // An empty "googleaccount" means no account has been picked yet. The picker is opened
        // instead, and the user has to tap again after choosing.
        String accountName = PreferenceManager.getDefaultSharedPreferences(this).getString("googleaccount", "");
        // check if user selected a google account
        if (accountName.length() > 0) {
            Intent i = new Intent(this, DorroVikActivity.class);
            startActivity(i);
        } else {
            changeGoogleAccount();
            Toast.makeText(this, R.string.select_account_and_try_again, Toast.LENGTH_LONG).show();
        }
    }

    public void onChangeAccountButtonClick(View v) {
        changeGoogleAccount();
    }

    public void onUploadButtonClick(View v) {
        startUploadProcess(currentFileUri);
    }

    /**
     * Needs currentFileUri or a paste payload to be set beforehand. It can run from onCreate,
     * uploadPaste or the upload button. Each call starts one worker thread, and
     * startUploadAnimation disables the button, which blocks a second upload from the form.
     */
    private void startUploadProcess(final String fileUri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String accountName = prefs.getString("googleaccount", "");

        // View.post runs queued runnables in order. When this follows the reveal post in onCreate
        // or uploadPaste, the reveal runs first.
        revealFrameLayout.post(new Runnable() {
            @Override
            public void run() {
        if (accountName.equals("")) {
            // Without an account nothing is uploaded. The picker's result is stored in
            // onActivityResult, and the user must start the upload again.
            changeGoogleAccount();
            Toast.makeText(UploadProfileActivity.this, getResources().getText(R.string.select_account_and_try_again), Toast.LENGTH_LONG).show();
        } else {
                    // The comment is read on the UI thread before the worker starts, because the
                    // worker must not touch views.
                    final String comment = commentEditText.getText().toString();
        new Thread(new Runnable() {
                        public void run() {
                UploadProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        startUploadAnimation();
                    }
                });

                try {
                    // The 1500 ms pause lets the upload animation, up to 1000 ms long, play before
                    // any result can replace it.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {}

                boolean errorOccurred = true;
                // Only an DorroVikException replaces this generic text. Other failures, and a
                // false return from uploadFile, show the generic message.
                String errorMessage = getResources().getString(R.string.error_occurred);

                try {
                    // Fetching the token and the HTTP exchange both block, so they run here off
                    // the main thread.
                    if (uploadFile(fileUri, comment)) {
                        errorOccurred = false; // no errors, continue with result
                    }
                } catch (Exception e) {
                    if (e instanceof DorroVikException) {
                        errorMessage = e.getMessage(); // use this error message
                    }
                    e.printStackTrace();
                }

                // Effectively final copies are needed so the runnable below can capture the
                // outcome.
                final boolean finalErrorOccurred = errorOccurred;
                final String finalErrorMessage = errorMessage;
                UploadProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showUploadResultAnimation(finalErrorOccurred, finalErrorMessage);
                        // File cleanup applies only to shared screenshots. A paste has no file,
                        // and instead clears the clipboard when "clearclipboard" is set. A failed
                        // upload keeps both, so that it can be tried again.
                        if(!finalErrorOccurred && !isPaste && PreferenceManager.getDefaultSharedPreferences(UploadProfileActivity.this.context).
                                getBoolean("deletescreenshot", false)){
                            File file = new File(currentFileUri);
                            // The media scanner broadcast is sent only when the delete succeeded,
                            // so the gallery drops its entry for the removed file.
                            if (file.delete()) {
                                UploadProfileActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            }
                        }
                        if(!finalErrorOccurred && isPaste && PreferenceManager.getDefaultSharedPreferences(UploadProfileActivity.this.context).
                                getBoolean("clearclipboard", false))
                        ClipBoardHelper.getInstance().clearClipboard(UploadProfileActivity.this);
                    }
                });
            }
        }).start();
            }
            }
        });
    }

    public void onViewCreditsAndLicenseButtonClick(View v) {
        startCreditsAndLicenseActivity();
    }

    private void startCreditsAndLicenseActivity() {
        Intent creditsAndLicenseIntent = new Intent(this, CreditsAndLicenseActivity.class);
        startActivity(creditsAndLicenseIntent);
    }

    /**
     * Resets the center icon, text, progress bar and result button to hidden or transparent. Then
     * it opens the form with a circular reveal. It runs once per share or paste, always through a
     * posted runnable, so that sizes are known.
     */
    private void startRevealAnimation() {
        revealFrameLayout.setVisibility(View.VISIBLE);
        centerProgressBar.setAlpha(0);
        centerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_upload_white_48dp, getTheme()));
        centerTextView.setAlpha(0);
        showDorroVikButton.setVisibility(View.GONE);
        showDorroVikButton.setAlpha(0);
        centerImageView.setVisibility(View.INVISIBLE);

        // Worked example: a 1080 x 1920 layout at the origin gives cx 540 and cy 960. Then dx is
        // max(540, 540) = 540, dy is max(960, 1920) = 1920, and finalRadius = hypot(540, 1920) ≈
        // 1994.5.
        int cx = (revealRelativeLayout.getLeft() + revealRelativeLayout.getRight()) / 2;
        int cy = (revealRelativeLayout.getTop() + revealRelativeLayout.getBottom()) / 2;

        int dx = Math.max(cx, revealRelativeLayout.getWidth() - cx);
        int dy = Math.max(cy, revealRelativeLayout.getHeight());
        float finalRadius = (float) Math.hypot(dx, dy);

        // The circle grows from the bottom middle of the layout. The extra 30 pixels on the radius
        // widen the final circle.
        SupportAnimator animator = ViewAnimationUtils.createCircularReveal(revealRelativeLayout, cx, revealRelativeLayout.getHeight(), 0, finalRadius + 30);
        animator.setInterpolator(new DecelerateInterpolator(4f));
        animator.setDuration(2000);
        animator.start();

        // These are re-enabled here because startUploadAnimation disables them.
        commentEditText.setEnabled(true);
        uploadButton.setEnabled(true);
        deleteScreenshotButton.setEnabled(true);

        YoYo.with(Techniques.FadeInUp).duration(400).interpolate(new DecelerateInterpolator(4f)).playOn(uploadRelativeLayout);
    }

    /**
     * Switches from the form to the progress view. The form controls are disabled so the comment
     * and the delete option cannot change while the worker runs. showDorroVikButton becomes
     * VISIBLE but keeps the zero alpha set by the reveal, so it stays unseen until the success
     * animation.
     */
    private void startUploadAnimation() {
        showDorroVikButton.setVisibility(View.VISIBLE);
        centerImageView.setVisibility(View.VISIBLE);

        commentEditText.setEnabled(false);
        uploadButton.setEnabled(false);
        deleteScreenshotButton.setEnabled(false);

        YoYo.with(Techniques.FadeOut).duration(400).interpolate(new AccelerateInterpolator(4f)).playOn(previewImageView);
        YoYo.with(Techniques.FadeOutDown).duration(400).playOn(uploadRelativeLayout);
        YoYo.with(Techniques.Landing).duration(1000).interpolate(new DecelerateInterpolator(4f)).playOn(centerImageView);
        YoYo.with(Techniques.FadeInUp).duration(1000).interpolate(new AccelerateInterpolator(4f)).playOn(centerImageView);

        // The 600 ms wait on a separate thread lets the icon's landing start before the progress
        // bar fades in. The fade itself is posted back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(600);
                    UploadProfileActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            YoYo.with(Techniques.FadeIn).duration(1000).playOn(centerProgressBar);
                        }
                    });
                } catch (InterruptedException ignored) {}
            }
        }).start();
    }

    /**
     * Must run on the UI thread. On error, the text shown is the server's decoded message or the
     * generic error string chosen in startUploadProcess.
     */
    private void showUploadResultAnimation(boolean errorOccurred, String errorMessage) {
        YoYo.with(Techniques.FadeOut).duration(300).playOn(centerProgressBar);

        if (errorOccurred) {
            centerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_off_white_48pt, getTheme()));
            YoYo.with(Techniques.Wobble).duration(1000).playOn(centerImageView);
            centerTextView.setText(errorMessage);

            YoYo.with(Techniques.FadeIn).duration(400).playOn(centerTextView);
        } else {
            // The icon is swapped only in onAnimationEnd, once the flip-out has hidden it, so the
            // change is not visible mid-turn.
            YoYo.with(Techniques.FlipOutY).duration(300).interpolate(new AccelerateInterpolator(4f)).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    centerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_done_white_48dp, getTheme()));
                    YoYo.with(Techniques.FlipInX).duration(300).interpolate(new DecelerateInterpolator(4f)).playOn(centerImageView);

                    // The 200 ms wait runs off the UI thread so the result button flips in just
                    // after the icon.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(200);
                                UploadProfileActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        YoYo.with(Techniques.FlipInX).duration(500).playOn(showDorroVikButton);
                                    }
                                });

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(centerImageView);
        }
    }

    /**
     * Shows the stored account name, or a placeholder when none is saved. It is called at startup
     * and after the account picker returns.
     */
    private void updateAccountTextView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accountName = prefs.getString("googleaccount", "");
        accountTextView.setText(accountName.equals("") ? getResources().getString(R.string.no_account_selected) : accountName);
    }

    /**
     * Returns true only on HTTP 200, and false when no connection was made. Server errors are
     * thrown as DorroVikException.
     */
    private boolean uploadFile(String sourceFileUri, String comment) throws Exception {
        HttpURLConnection conn = null;
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String accountName = prefs.getString("googleaccount", "");

        // Requests an ID token whose audience is the configured server client ID. The server
        // receives it as the access_token query parameter.
        final String scope = "audience:server:client_id:" + AppConfig.GOOGLE_CLIENT_ID;
        // The account type "com.google" matches the one offered by changeGoogleAccount. This call
        // blocks, and each upload fetches a fresh token.
        String token = GoogleAuthUtil.getToken(this, new Account(accountName, "com.google"), scope);
        currentToken = token;

        // For a paste, sourceFileUri carries the clipboard text instead of a path. The language
        // code from resources is sent with either request.
        if(isPaste)
            conn = HttpUrlConnectionHelper.uploadPasteToDorroVik(AppConfig.PASTE_URL + "?access_token="+token, sourceFileUri,comment,getResources().getString(R.string.lang_code));
        else
            conn = HttpUrlConnectionHelper.uploadFileToDorroVik(AppConfig.OCR_URL + "?access_token="+token, sourceFileUri,comment,getResources().getString(R.string.lang_code));

        // A null connection skips the response handling, so the method returns false and the
        // caller shows the generic error.
        if (conn != null) {
            try {
                // log the response code
                Log.d(TAG, String.valueOf(conn.getResponseCode()));

                // Only HTTP 200 counts as success. Any other code reads the body, URL-decodes it and
                // throws it as an DorroVikException, whose message becomes the on-screen error. The
                // connection is closed in every case, a failed read too.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    result = true;
                } else {
                    // convert return message to string
                    String serverResponseString = HttpUrlConnectionHelper.getResponseString(conn);
                    // The error body is URL-decoded as UTF-8 before it becomes the message shown
                    // to the user.
                    String decodedResponse = URLDecoder.decode(serverResponseString, "utf-8");

                    throw new DorroVikException(decodedResponse);
                }
            } finally {
                // close connection
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches changeGoogleAccount. A cancelled picker leaves the saved account
        // unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("googleaccount", accountName);
            editor.apply();
            editor.commit();

            updateAccountTextView();
        }
    }

    private void changeGoogleAccount() {
        String[] accountTypes = new String[]{"com.google"};
        // alwaysPromptForAccount is true, so the picker appears even when only one Google account
        // exists.
        Intent googleAccountPicker = AccountManager.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
        startActivityForResult(googleAccountPicker, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Share intents are fully handled in onCreate, so this branch does nothing for them. A
        // "PASTE" action uploads the clip, with type "COMMENT" opening the form first.
        Intent it = getIntent();
        if (Intent.ACTION_SEND.equals(it.getAction()) && it.getType() != null) {
        } else if ("PASTE".equals(it.getAction())) {
            nextresumecheckClip = false;
            uploadPaste(("COMMENT".equals(it.getType())));
            // Clearing the action and type stops the same paste from being repeated on the next
            // resume.
            it.setType(null);
            it.setAction(null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen arms the clipboard check for the next time focus returns.
        nextresumecheckClip = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after onResume, so a "PASTE" intent has already cleared the flag and no
        // dialog duplicates that upload.
        if(hasFocus && nextresumecheckClip) {
            nextresumecheckClip = false;
            handleClipboard();
        }
    }
}
