// Stand-in for the sign-in service's GoogleAuthUtil: it hands back a token made from the account's
// name and the scope, and refuses an account with an empty name. No server is asked.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Works on any thread; the real getToken refuses the main thread.
     */
    public static String getToken(Context context, Account account, String scope) throws IOException {
        if (account == null || account.name == null || account.name.isEmpty())
            throw new IOException("No account to sign in with");
        byte[] token = (account.name + " " + scope).getBytes(StandardCharsets.UTF_8);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }
}
