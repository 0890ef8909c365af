/*
 * Assigns a SearchUsersDialog's userService and conversationService fields from two Providers, for
 * a dialog instance whose construction happens elsewhere.
 */
package info.garmerix.cathmessenger.fragments.dialogs;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IUserService;

import java.util.Objects;

import javax.inject.Provider;

public final class SearchUsersDialog_MembersInjector implements MembersInjector<SearchUsersDialog> {
  private final Provider<IUserService> userServiceProvider;

  private final Provider<IConversationService> conversationServiceProvider;

  public SearchUsersDialog_MembersInjector(Provider<IUserService> userServiceProvider,
      Provider<IConversationService> conversationServiceProvider) {
    this.userServiceProvider = userServiceProvider;
    this.conversationServiceProvider = conversationServiceProvider;
  }

  /**
   * Takes the user-service provider first, matching the constructor's parameter order.
   */
  public static MembersInjector<SearchUsersDialog> create(
      Provider<IUserService> userServiceProvider,
      Provider<IConversationService> conversationServiceProvider) {
    return new SearchUsersDialog_MembersInjector(userServiceProvider, conversationServiceProvider);
  }

  @Override
  public void injectMembers(SearchUsersDialog instance) {
    // Fails with NullPointerException on a null dialog before fetching anything.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    instance.userService = userServiceProvider.get();
    // Runs only after userService is set, so a failing conversation provider leaves the dialog
    // half injected.
    instance.conversationService = conversationServiceProvider.get();
  }
}
