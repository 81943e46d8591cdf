/*
 * Runs Google sign-in. initData builds a client that also requests the email address, and onStart
 * shows whichever account was last signed in. The sign-in button starts the client's sign-in
 * intent, and onActivityResult turns its answer into an account or a failure code. Signing out
 * resets the screen once the sign-out task completes. All three paths end in updateUI, which
 * dereferences mStatusTextView, signInButton and mUserImg, so these must be assigned before
 * onStart runs.
 */
package com.bralafen.manydollars.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralafen.manydollars.R;
import com.bralafen.manydollars.base.BaseActivity;
import com.bralafen.manydollars.component.AppComponent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;

/**
 * Google 登入
 */
public class LoginActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to tell sign-in results apart from other results.
     */
    private static final int RC_SIGN_IN = 9001;

    TextView mStatusTextView;
    SignInButton signInButton;
    ImageView mUserImg;

    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void setupActivityComponent(AppComponent appComponent) {
    }

    @Override
    public void initData() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    public void configViews() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null account, meaning nobody is signed in, shows the signed-out state.
        updateUI(GoogleSignIn.getLastSignedInAccount(this));
    }

    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
                break;
            case R.id.sign_out_button:
                // The listener runs whether signOut succeeded or not, and it is tied to this
                // activity's lifecycle.
                mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> updateUI(null));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (requestCode != RC_SIGN_IN) return;
        try {
            // getResult throws ApiException when sign-in failed or was cancelled.
            updateUI(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
        } catch (ApiException e) {
            // The screen is reset to signed out first; the next line then replaces the status text
            // with the failure message and its status code.
            updateUI(null);
            mStatusTextView.setText(getString(R.string.sign_in_failed, e.getStatusCode()));
        }
    }

    private void updateUI(GoogleSignInAccount account) {
        boolean in = account != null;
        // The account's email is formatted into the signed_in string; this branch runs only when
        // account is not null.
        mStatusTextView.setText(in ? getString(R.string.signed_in, account.getEmail()) : getString(R.string.signed_out));
        signInButton.setVisibility(in ? View.GONE : View.VISIBLE);
        mUserImg.setVisibility(in ? View.VISIBLE : View.GONE);
        findViewById(R.id.sign_out_button).setVisibility(in ? View.VISIBLE : View.GONE);
    }
}
