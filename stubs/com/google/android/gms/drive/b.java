// Stand-in for the Drive API's Drive entry class (one-letter name as the app calls it): a(ctx, account) =
// getDriveClient, b(ctx, account) = getDriveResourceClient; b.b / b.c = SCOPE_FILE / SCOPE_APPFOLDER.
// Each account's items are kept in context.getFilesDir()/drive-standin/<account e-mail>/.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class b {

    /** SCOPE_FILE */
    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    /** SCOPE_APPFOLDER */
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private b() {
    }

    /** getDriveClient */
    public static d a(Context context, GoogleSignInAccount account) {
        if (account == null) throw new NullPointerException("GoogleSignInAccount must not be null");
        return new d();
    }

    /** getDriveResourceClient */
    public static j b(Context context, GoogleSignInAccount account) {
        if (account == null) throw new NullPointerException("GoogleSignInAccount must not be null");
        String name = account.e() == null ? "default" : account.e().replaceAll("[^A-Za-z0-9@._-]", "_");
        File root = new File(new File(context.getFilesDir(), "drive-standin"), name);
        return new j(context.getApplicationContext(), root);
    }
}
