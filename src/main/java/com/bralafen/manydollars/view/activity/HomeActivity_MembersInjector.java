/*
 * Injects HomeActivity's dependencies: injectMembers first runs the BaseActivity injector so
 * inherited fields are filled, then writes a value from the UpdatePresenter provider into the
 * package-visible field. create is a static factory with the constructor's arguments. A null
 * activity throws NullPointerException before anything is touched.
 */
package com.bralafen.manydollars.view.activity;

import com.bralafen.manydollars.base.BaseActivity;
import com.bralafen.manydollars.presenter.UpdatePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;

  private final Provider<UpdatePresenter> updatePresenterProvider;

  public HomeActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector,
      Provider<UpdatePresenter> updatePresenterProvider) {
    this.supertypeInjector = supertypeInjector;
    this.updatePresenterProvider = updatePresenterProvider;
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Whether this is a new presenter each time depends on the provider's scope.
    instance.updatePresenter = updatePresenterProvider.get();
  }

  public static MembersInjector<HomeActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<UpdatePresenter> updatePresenterProvider) {
    return new HomeActivity_MembersInjector(supertypeInjector, updatePresenterProvider);
  }
}
