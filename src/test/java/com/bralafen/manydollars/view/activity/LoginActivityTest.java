/*
 * Checks LoginActivity's Google sign-in screen where Play services are absent: the signed-out
 * start state, a sign-in click that starts an activity for result, a cancelled result that shows
 * the failure status, and sign-out returning the screen to signed-out. Sign-out finishes on
 * another thread, so the test polls the main looper until the status text changes.
 */
package com.bralafen.manydollars.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bralafen.manydollars.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInWithoutPlayServicesFailsAndSignOutShowsSignedOut() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(activity.getString(R.string.signed_out), activity.mStatusTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.signInButton.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());

        activity.signInButton.getChildAt(0).performClick(); // the button shown inside SignInButton
        // The shadow records the intent instead of launching it, and the test pins the action the
        // library produced in this environment.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.NO_IMPL", signIn.intent.getAction());
        // No Play services here: the result carries no account, Google reports status 8.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // sign_in_failed is a format string, and the status code 8 is put into it.
        assertEquals(activity.getString(R.string.sign_in_failed, 8), activity.mStatusTextView.getText().toString());

        // Work posted while handling the result is run before the sign-out click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sign_out_button).performClick();
        // signOut completes off the main thread (unsuccessfully without Play services)
        String signedOut = activity.getString(R.string.signed_out);
        // Polls up to 100 times, 20 ms apart (about 2 s), running main-looper tasks each round so
        // the posted callback can update the text. The assert below fails if the text never
        // changes.
        for (int i = 0; i < 100 && !signedOut.contentEquals(activity.mStatusTextView.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(signedOut, activity.mStatusTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.signInButton.getVisibility());
    }
}
