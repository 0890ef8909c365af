/*
 * Sets the registrationService field of a LoginDialog instance from an IRegistrationService
 * Provider passed in at construction.
 */
package info.garmerix.cathmessenger.fragments.dialogs;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IRegistrationService;

import java.util.Objects;

import javax.inject.Provider;

public final class LoginDialog_MembersInjector implements MembersInjector<LoginDialog> {
  private final Provider<IRegistrationService> registrationServiceProvider;

  public LoginDialog_MembersInjector(Provider<IRegistrationService> registrationServiceProvider) {
    this.registrationServiceProvider = registrationServiceProvider;
  }

  public static MembersInjector<LoginDialog> create(
      Provider<IRegistrationService> registrationServiceProvider) {
    return new LoginDialog_MembersInjector(registrationServiceProvider);
  }

  @Override
  public void injectMembers(LoginDialog instance) {
    // Null instances are refused with NullPointerException before any service is fetched.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // The field must be non-private and in this package for this direct assignment to compile.
    instance.registrationService = registrationServiceProvider.get();
  }
}
