/*
 * A new ReplayActionsProcessorFactory is built each time get is called. Its context, conversation,
 * message and media service arguments come from four providers. The constructor only stores the
 * providers and asks none of them for a value. The static create method is the same as calling the
 * constructor.
 */
package info.garmerix.cathmessenger.replayactions;

import android.content.Context;

import dagger.internal.Factory;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class ReplayActionsProcessorFactory_Factory implements Factory<ReplayActionsProcessorFactory> {
  /**
   * These providers are kept unresolved until get, so values are fetched at build time rather than
   * when this factory is made.
   */
  private final Provider<Context> contextProvider;

  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  private final Provider<IMediaService> mediaServiceProvider;

  public ReplayActionsProcessorFactory_Factory(Provider<Context> contextProvider,
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    this.contextProvider = contextProvider;
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
    this.mediaServiceProvider = mediaServiceProvider;
  }

  @Override
  public ReplayActionsProcessorFactory get() {
    // Each provider's get runs in argument order on every call, so each call yields a distinct
    // factory; whether the services inside are shared depends on their providers.
    return new ReplayActionsProcessorFactory(contextProvider.get(), conversationServiceProvider.get(), messageServiceProvider.get(), mediaServiceProvider.get());
  }

  public static Factory<ReplayActionsProcessorFactory> create(
      Provider<Context> contextProvider,
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    return new ReplayActionsProcessorFactory_Factory(contextProvider, conversationServiceProvider, messageServiceProvider, mediaServiceProvider);
  }
}
