/*
 * Shows a screen whose single text view renders the credits-and-license string resource as
 * formatted HTML.
 */
package org.dorrovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class CreditsAndLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_and_license);
        TextView creditsText = (TextView)findViewById(R.id.creditsTextView);
        // Html.fromHtml parses the resource's markup, so its tags show up as styling instead of
        // literal text.
        creditsText.setText(Html.fromHtml(getString(R.string.credits_and_license)));
    }
}
