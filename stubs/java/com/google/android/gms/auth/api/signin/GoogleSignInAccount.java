// Stand-in for Play services' GoogleSignInAccount: a signed-in Google account known by its e-mail.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String email;

    // Made by the sign-in stand-in (Auth.GoogleSignInApi) from the e-mail the sign-in screen returned
    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
