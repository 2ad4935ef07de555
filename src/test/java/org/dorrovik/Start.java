/*
 * Runs the home screen under Robolectric as a single test. The screen is started by the launcher
 * intent, or by a shared image when the image system property is set. The main looper is then
 * idled and the text of every visible TextView is printed in brackets, walking the view tree depth
 * first.
 */
package org.dorrovik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not part of the test suite: it does the host's part. It starts UploadProfileActivity
 * from the launcher intent, or from an ACTION_SEND image intent when -Dimage=PATH is given, runs
 * the main looper and prints the texts that the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String image = System.getProperty("image");
        // The MIME type is guessed from the path's extension: for example, a path ending in .png
        // gives image/png, and an unknown extension gives a null type.
        Intent intent = image == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(image))
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
        // Set after building, so both kinds of intent target the activity.
        intent.setClass(RuntimeEnvironment.getApplication(), UploadProfileActivity.class);
        UploadProfileActivity activity = Robolectric.buildActivity(UploadProfileActivity.class, intent).setup().get();
        // Runs the work posted to the main looper; it does not wait for background threads.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children. Buttons and edit
        // fields are TextViews too, so their texts are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
