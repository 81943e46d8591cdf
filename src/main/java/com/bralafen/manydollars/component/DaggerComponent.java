/*
 * Builds the object graph for HomeActivity. The builder requires an AppComponent, initialize
 * creates a provider that makes an UpdatePresenter from that component's context, and inject hands
 * the provider to HomeActivity's members injector. build must follow appComponent, or it throws.
 */
package com.bralafen.manydollars.component;

import com.bralafen.manydollars.base.BaseActivity;
import com.bralafen.manydollars.presenter.UpdatePresenter;
import com.bralafen.manydollars.view.activity.HomeActivity;
import com.bralafen.manydollars.view.activity.HomeActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerComponent {
  private Provider<UpdatePresenter> updatePresenterProvider;

  private MembersInjector<HomeActivity> homeActivityMembersInjector;

  private DaggerComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    final AppComponent appComponent = builder.appComponent;
    // Not scoped: every get builds a fresh UpdatePresenter, so each injected activity gets its
    // own.
    this.updatePresenterProvider = new Provider<UpdatePresenter>() {
      @Override
      public UpdatePresenter get() {
        return new UpdatePresenter(Preconditions.checkNotNull(appComponent.getContext(),
            "Cannot return null from a non-@Nullable component method"));
      }
    };
    this.homeActivityMembersInjector = HomeActivity_MembersInjector.create(
        MembersInjectors.<BaseActivity>noOp(), updatePresenterProvider);
  }

  public void inject(HomeActivity activity) {
    homeActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {
    }

    public DaggerComponent build() {
      // Fails at build time rather than later, when the provider would dereference a null
      // AppComponent.
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerComponent(this);
    }

    public Builder appComponent(AppComponent appComponent) {
      // Null is rejected here, so the check in build only catches a builder on which appComponent
      // was never called.
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
