// Stand-in for Play services' Auth: the sign-in API and its GoogleSignInApi, with the last signed-in account kept process-wide.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();

    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    // Status codes of the real CommonStatusCodes / GoogleSignInStatusCodes
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private static final class SignInApi implements GoogleSignInApi {

        // The account of the last successful sign-in, until signOut (the real one keeps it in
        // the device's Play services storage)
        private static GoogleSignInAccount lastAccount;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // Names the real sign-in screen, which this app does not have: the host answers it
            // with a result intent holding EXTRA_EMAIL.
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.setClassName(client.getContext().getPackageName(), SIGN_IN_ACTIVITY);
            return intent;
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            GoogleSignInAccount account = lastAccount;
            if (account != null) {
                return new Pending<GoogleSignInResult>(true, new GoogleSignInResult(account, new Status(SUCCESS)));
            }
            // Nobody signed in: not done; a callback set on it reports that sign-in is required.
            return new Pending<GoogleSignInResult>(false, new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            lastAccount = null;
            return new Pending<Status>(true, new Status(SUCCESS));
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
            if (email == null || email.isEmpty()) {
                // No account chosen (e.g. the sign-in screen was left with back)
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(email);
            lastAccount = account;
            return new GoogleSignInResult(account, new Status(SUCCESS));
        }
    }

    // A result that is handed to its callback on the main looper, as the real ones are
    private static final class Pending<R extends Result> extends OptionalPendingResult<R> {

        private final boolean done;
        private final R result;

        Pending(boolean done, R result) {
            this.done = done;
            this.result = result;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public R get() {
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
