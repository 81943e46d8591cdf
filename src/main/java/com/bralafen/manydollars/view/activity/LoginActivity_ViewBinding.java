/*
 * Wires LoginActivity's views: the constructor looks up the status text, sign-in button and user
 * image by id, failing with a message naming the field if a view is missing or has the wrong type,
 * and routes clicks on the sign-in and sign-out buttons to onViewClicked through a debouncing
 * listener. The one-argument constructor binds against the activity's decor view. unbind may run
 * only once; it clears the fields and click listeners so nothing is kept from the activity.
 */
package com.bralafen.manydollars.view.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.common.SignInButton;
import com.bralafen.manydollars.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    /**
     * Kept only so unbind can remove the click listeners; the sign-out button has no field on the
     * activity.
     */
    private View signInButtonView;

    private View signOutButtonView;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.sign_in_button, "field 'signInButton' and method 'onViewClicked'");
        target.signInButton = Utils.castView(view, R.id.sign_in_button, "field 'signInButton'", SignInButton.class);
        signInButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mUserImg = Utils.findRequiredViewAsType(source, R.id.google_icon, "field 'mUserImg'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.sign_out_button, "method 'onViewClicked'");
        signOutButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        // A second unbind throws, since target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mStatusTextView = null;
        target.signInButton = null;
        target.mUserImg = null;

        signInButtonView.setOnClickListener(null);
        signInButtonView = null;
        signOutButtonView.setOnClickListener(null);
        signOutButtonView = null;
    }
}
