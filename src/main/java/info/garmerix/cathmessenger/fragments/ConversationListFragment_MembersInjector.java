/*
 * Injects an IConversationService into an existing ConversationListFragment's conversationService
 * field, using a Provider given to the constructor or to create.
 */
package info.garmerix.cathmessenger.fragments;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;

import java.util.Objects;

import javax.inject.Provider;

public final class ConversationListFragment_MembersInjector implements MembersInjector<ConversationListFragment> {
  private final Provider<IConversationService> conversationServiceProvider;

  public ConversationListFragment_MembersInjector(
      Provider<IConversationService> conversationServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
  }

  public static MembersInjector<ConversationListFragment> create(
      Provider<IConversationService> conversationServiceProvider) {
    return new ConversationListFragment_MembersInjector(conversationServiceProvider);
  }

  @Override
  public void injectMembers(ConversationListFragment instance) {
    // Rejects a null fragment with NullPointerException before touching the provider.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // This direct assignment compiles only if conversationService is visible to this package, so
    // it cannot be private in ConversationListFragment.
    instance.conversationService = conversationServiceProvider.get();
  }
}
