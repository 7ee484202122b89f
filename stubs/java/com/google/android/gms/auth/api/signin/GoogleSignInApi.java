// Stand-in for Play services' GoogleSignInApi (Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in flow of this stand-in: getSignInIntent names the real sign-in screen
 * (SIGN_IN_ACTIVITY, action ACTION_SIGN_IN), which is not in this app. The host (a test or the
 * start) plays that screen: it answers the app's startActivityForResult with a result intent
 * holding the chosen account's e-mail under EXTRA_EMAIL ("email"). getSignInResultFromIntent
 * reads it: with an e-mail the result is a success and the account is remembered as the last
 * signed-in one (process-wide); without one (or a null intent) the result failed (status 12501,
 * cancelled). silentSignIn is done with that account's result while one is remembered, else not
 * done. signOut forgets it; callbacks are posted to the main looper with a success Status.
 */
public interface GoogleSignInApi {

    // Result intent extra holding the chosen account's e-mail
    String EXTRA_EMAIL = "email";

    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    String SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    Intent getSignInIntent(GoogleApiClient client);

    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
