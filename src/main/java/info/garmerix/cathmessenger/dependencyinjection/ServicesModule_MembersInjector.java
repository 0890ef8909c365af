/*
 * Fills a ServicesModule's conversationProvider and messageProvider fields from two providers
 * supplied at construction. Each injectMembers call asks both providers for values, conversation
 * first and then message, and overwrites whatever the fields held before.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.localdata.IConversationProvider;
import info.garmerix.cathmessenger.services.localdata.IMessageProvider;

import javax.inject.Provider;

public final class ServicesModule_MembersInjector implements MembersInjector<ServicesModule> {
  private final Provider<IConversationProvider> conversationProvider;

  private final Provider<IMessageProvider> messageProvider;

  public ServicesModule_MembersInjector(
      Provider<IConversationProvider> conversationProvider,
      Provider<IMessageProvider> messageProvider) {
    this.conversationProvider = conversationProvider;
    this.messageProvider = messageProvider;
  }

  public static MembersInjector<ServicesModule> create(
      Provider<IConversationProvider> conversationProvider,
      Provider<IMessageProvider> messageProvider) {
    return new ServicesModule_MembersInjector(conversationProvider, messageProvider);
  }

  @Override
  public void injectMembers(ServicesModule instance) {
    // A null target fails immediately, before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned directly, so they must be visible from this package. If
    // conversationProvider.get() throws, messageProvider is never read.
    instance.conversationProvider = conversationProvider.get();
    instance.messageProvider = messageProvider.get();
  }
}
