/*
 * Base for activities that fixes the order of setup: set the layout, bind views with ButterKnife,
 * take the application's AppComponent, then run initData and configViews. Subclasses supply the
 * layout id and each step.
 */
package com.bralafen.manydollars.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bralafen.manydollars.App;
import com.bralafen.manydollars.component.AppComponent;

public abstract class BaseActivity extends FragmentActivity {

    protected Context mContext;

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding must follow setContentView so the annotated views exist; the Unbinder is kept to
        // release the bindings in onDestroy.
        unbinder = ButterKnife.bind(this);
        mContext = this;
        // Runs before initData so injected fields are ready when initData uses them.
        setupActivityComponent(App.getAppComponent());
        initData();
        configViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    public abstract int getLayoutId();

    protected abstract void setupActivityComponent(AppComponent appComponent);

    public abstract void initData();

    public abstract void configViews();
}
