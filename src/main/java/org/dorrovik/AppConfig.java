/*
 * Holds shared constants: the site base address, overridable through the dorrovik.url system
 * property, endpoint addresses built by appending paths to it, a client ID and optional HTTP
 * credentials.
 */
package org.dorrovik;

import java.net.PasswordAuthentication;

public class AppConfig {
    public static final String MAIN_URL = System.getProperty("dorrovik.url", "https://www.profile-tracker.example");
    public static final String PASTE_URL = MAIN_URL + "/prime-tsv.php";
    public static final String OCR_URL = MAIN_URL + "/ocr.php";
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final PasswordAuthentication AUTHENTICATION = null;
}
