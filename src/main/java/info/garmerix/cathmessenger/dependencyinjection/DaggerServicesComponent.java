/*
 * Wires one ServicesModule into every injection entry point declared by ServicesComponent.
 * Builder.build insists on a module, the private constructor passes the builder to initialize, and
 * initialize turns the module's resolve methods into providers before handing those providers to
 * one members injector per target type. Each inject overload then delegates to its matching
 * injector. For the conversation, media and application-context providers, each get() calls the
 * module's resolve method again and keeps no value between calls. GlobalState and MediaService
 * have no injector of their own and go through a no-op injector instead.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.GlobalState;
import info.garmerix.cathmessenger.MainActivity;
import info.garmerix.cathmessenger.MainActivity_MembersInjector;
import info.garmerix.cathmessenger.SidebarController;
import info.garmerix.cathmessenger.SidebarController_MembersInjector;
import info.garmerix.cathmessenger.broadcastreceivers.MessageRespondInStatusBarBroadcastReceiver;
import info.garmerix.cathmessenger.broadcastreceivers.MessageRespondInStatusBarBroadcastReceiver_MembersInjector;
import info.garmerix.cathmessenger.customcontrols.ConversationCell;
import info.garmerix.cathmessenger.customcontrols.ConversationCell_MembersInjector;
import info.garmerix.cathmessenger.customcontrols.MessageCell;
import info.garmerix.cathmessenger.customcontrols.MessageCell_MembersInjector;
import info.garmerix.cathmessenger.customcontrols.MessageGroupCell;
import info.garmerix.cathmessenger.customcontrols.MessageGroupCell_MembersInjector;
import info.garmerix.cathmessenger.customcontrols.UserSearchResultCell;
import info.garmerix.cathmessenger.customcontrols.UserSearchResultCell_MembersInjector;
import info.garmerix.cathmessenger.event.mainactivity.MainActivityIntentHandler;
import info.garmerix.cathmessenger.event.mainactivity.MainActivityIntentHandler_MembersInjector;
import info.garmerix.cathmessenger.fragments.ConversationListFragment;
import info.garmerix.cathmessenger.fragments.ConversationListFragment_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.ExternalShareConversationSelectorDialog;
import info.garmerix.cathmessenger.fragments.dialogs.ExternalShareConversationSelectorDialog_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog;
import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.PictureCropDialog;
import info.garmerix.cathmessenger.fragments.dialogs.PictureCropDialog_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog;
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.InterlocutorsManager;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.InterlocutorsManager_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.LoadHistoryController;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.LoadHistoryController_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.MediaSectionController;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.MediaSectionController_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ThumbnailsAdapter;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ThumbnailsAdapter_MembersInjector;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.UnreadMessagesScanner;
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.UnreadMessagesScanner_MembersInjector;
import info.garmerix.cathmessenger.replayactions.ReplayActionsController;
import info.garmerix.cathmessenger.replayactions.ReplayActionsController_MembersInjector;
import info.garmerix.cathmessenger.replayactions.ReplayActionsProcessorFactory;
import info.garmerix.cathmessenger.replayactions.ReplayActionsProcessorFactory_Factory;
import info.garmerix.cathmessenger.services.MessageService;
import info.garmerix.cathmessenger.services.MessageService_MembersInjector;
import info.garmerix.cathmessenger.services.SendMessageRequestFactory;
import info.garmerix.cathmessenger.services.SendMessageRequestFactory_MembersInjector;
import info.garmerix.cathmessenger.services.android.DirectContactsShareChooserService;
import info.garmerix.cathmessenger.services.android.DirectContactsShareChooserService_MembersInjector;
import info.garmerix.cathmessenger.services.firebase.CathMessengerNotificationService;
import info.garmerix.cathmessenger.services.firebase.CathMessengerNotificationService_MembersInjector;
import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;
import info.garmerix.cathmessenger.services.interfaces.IRegistrationService;
import info.garmerix.cathmessenger.services.interfaces.IUpgradeService;
import info.garmerix.cathmessenger.services.interfaces.IUserService;
import info.garmerix.cathmessenger.services.media.MediaService;
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController;
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController_MembersInjector;
import info.garmerix.cathmessenger.sync.SyncController;
import info.garmerix.cathmessenger.sync.SyncController_MembersInjector;

import javax.inject.Provider;

/**
 * Holds one provider per resolved service and one members injector per injectable type. Every
 * field is assigned once, in initialize, and is not reassigned anywhere else in the class.
 */
public final class DaggerServicesComponent implements ServicesComponent {
  /**
   * Many injectors share this single provider object, so every type that needs a conversation
   * service reaches the module through the same path.
   */
  private Provider<IConversationService> resolveConversationServiceProvider;

  private Provider<IUpgradeService> resolveUpgradeServiceProvider;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private Provider<IUserService> resolveUserServiceProvider;

  private MembersInjector<SearchUsersDialog> searchUsersDialogMembersInjector;

  private Provider<IMessageService> resolveMessageServiceProvider;

  private MembersInjector<CathMessengerNotificationService>
      cathMessengerNotificationServiceMembersInjector;

  private Provider<IRegistrationService> resolveRegistrationServiceProvider;

  private MembersInjector<LoginDialog> loginDialogMembersInjector;

  private MembersInjector<ChatDialog> chatDialogMembersInjector;

  private MembersInjector<ConversationListFragment> conversationListFragmentMembersInjector;

  /**
   * Used only by replayActionsProcessorFactoryProvider; no members injector takes the context
   * directly.
   */
  private Provider<Context> resolveApplicationContextProvider;

  private Provider<IMediaService> resolveMediaServiceProvider;

  /**
   * Unlike the resolve* providers, this one comes from four other providers rather than from a
   * module method, and only replayActionsControllerMembersInjector uses it.
   */
  private Provider<ReplayActionsProcessorFactory> replayActionsProcessorFactoryProvider;

  private MembersInjector<ReplayActionsController> replayActionsControllerMembersInjector;

  private MembersInjector<MessageGroupCell> messageGroupCellMembersInjector;

  private MembersInjector<StatusBarNotificationsController>
      statusBarNotificationsControllerMembersInjector;

  private MembersInjector<MessageRespondInStatusBarBroadcastReceiver>
      messageRespondInStatusBarBroadcastReceiverMembersInjector;

  private MembersInjector<MainActivityIntentHandler> mainActivityIntentHandlerMembersInjector;

  private MembersInjector<SyncController> syncControllerMembersInjector;

  private MembersInjector<MediaSectionController> mediaSectionControllerMembersInjector;

  private MembersInjector<MessageCell> messageCellMembersInjector;

  private MembersInjector<ThumbnailsAdapter> thumbnailsAdapterMembersInjector;

  private MembersInjector<SendMessageRequestFactory> sendMessageRequestFactoryMembersInjector;

  private MembersInjector<ConversationCell> conversationCellMembersInjector;

  private MembersInjector<LoadHistoryController> loadHistoryControllerMembersInjector;

  private MembersInjector<UnreadMessagesScanner> unreadMessagesScannerMembersInjector;

  private MembersInjector<InterlocutorsManager> interlocutorsManagerMembersInjector;

  private MembersInjector<ExternalShareConversationSelectorDialog>
      externalShareConversationSelectorDialogMembersInjector;

  private MembersInjector<PictureCropDialog> pictureCropDialogMembersInjector;

  private MembersInjector<SidebarController> sidebarControllerMembersInjector;

  private MembersInjector<UserSearchResultCell> userSearchResultCellMembersInjector;

  private MembersInjector<DirectContactsShareChooserService>
      directContactsShareChooserServiceMembersInjector;

  private MembersInjector<MessageService> messageServiceMembersInjector;

  /**
   * Private, so an instance can only come from Builder.build, which has already checked that
   * servicesModule is set.
   */
  private DaggerServicesComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Order matters in this method. Each create call captures the provider fields as they are at
    // that moment, so a provider must be assigned before any injector or factory that takes it.
    // For example, moving the media provider assignment below messageGroupCellMembersInjector
    // would hand that injector a null provider.
    this.resolveConversationServiceProvider =
        ServicesModule_ResolveConversationServiceFactory.create(builder.servicesModule);

    this.resolveUpgradeServiceProvider =
        ServicesModule_ResolveUpgradeServiceFactory.create(builder.servicesModule);

    // MainActivity needs both the conversation and upgrade providers, which is why both are
    // assigned just above this step.
    this.mainActivityMembersInjector =
        MainActivity_MembersInjector.create(
            resolveConversationServiceProvider, resolveUpgradeServiceProvider);

    this.resolveUserServiceProvider =
        ServicesModule_ResolveUserServiceFactory.create(builder.servicesModule);

    // Reuses the conversation provider from the first step instead of resolving a second one, so
    // SearchUsersDialog and MainActivity pull through the same provider.
    this.searchUsersDialogMembersInjector =
        SearchUsersDialog_MembersInjector.create(
            resolveUserServiceProvider, resolveConversationServiceProvider);

    this.resolveMessageServiceProvider =
        ServicesModule_ResolveMessageServiceFactory.create(builder.servicesModule);

    this.cathMessengerNotificationServiceMembersInjector =
        CathMessengerNotificationService_MembersInjector.create(resolveMessageServiceProvider);

    this.resolveRegistrationServiceProvider =
        ServicesModule_ResolveRegistrationServiceFactory.create(builder.servicesModule);

    this.loginDialogMembersInjector =
        LoginDialog_MembersInjector.create(resolveRegistrationServiceProvider);

    this.chatDialogMembersInjector =
        ChatDialog_MembersInjector.create(
            resolveConversationServiceProvider, resolveMessageServiceProvider);

    this.conversationListFragmentMembersInjector =
        ConversationListFragment_MembersInjector.create(resolveConversationServiceProvider);

    // Context and media providers are created at this point because the replay-actions factory
    // below needs them along with the conversation and message providers already built.
    this.resolveApplicationContextProvider =
        ServicesModule_ResolveApplicationContextFactory.create(builder.servicesModule);

    this.resolveMediaServiceProvider =
        ServicesModule_ResolveMediaServiceFactory.create(builder.servicesModule);

    // Arguments follow the parameter order of ReplayActionsProcessorFactory_Factory.create:
    // context, conversation, message, media.
    this.replayActionsProcessorFactoryProvider =
        ReplayActionsProcessorFactory_Factory.create(
            resolveApplicationContextProvider,
            resolveConversationServiceProvider,
            resolveMessageServiceProvider,
            resolveMediaServiceProvider);

    // Takes the factory provider built just above, so this line must stay after it.
    this.replayActionsControllerMembersInjector =
        ReplayActionsController_MembersInjector.create(replayActionsProcessorFactoryProvider);

    // First injector to use the media provider, which was assigned a few steps earlier for the
    // replay-actions factory.
    this.messageGroupCellMembersInjector =
        MessageGroupCell_MembersInjector.create(
            resolveConversationServiceProvider, resolveMediaServiceProvider);

    this.statusBarNotificationsControllerMembersInjector =
        StatusBarNotificationsController_MembersInjector.create(
            resolveConversationServiceProvider, resolveMessageServiceProvider);

    this.messageRespondInStatusBarBroadcastReceiverMembersInjector =
        MessageRespondInStatusBarBroadcastReceiver_MembersInjector.create(
            resolveMessageServiceProvider);

    this.mainActivityIntentHandlerMembersInjector =
        MainActivityIntentHandler_MembersInjector.create(resolveMessageServiceProvider);

    this.syncControllerMembersInjector =
        SyncController_MembersInjector.create(
            resolveConversationServiceProvider, resolveMessageServiceProvider);

    this.mediaSectionControllerMembersInjector =
        MediaSectionController_MembersInjector.create(resolveMessageServiceProvider);

    // Each create fixes its own parameter order; MessageCell takes media, conversation, message
    // while ConversationCell takes conversation, message, media. The differing Provider type
    // arguments make an accidental swap a compile error.
    this.messageCellMembersInjector =
        MessageCell_MembersInjector.create(
            resolveMediaServiceProvider,
            resolveConversationServiceProvider,
            resolveMessageServiceProvider);

    this.thumbnailsAdapterMembersInjector =
        ThumbnailsAdapter_MembersInjector.create(resolveMediaServiceProvider);

    this.sendMessageRequestFactoryMembersInjector =
        SendMessageRequestFactory_MembersInjector.create(resolveMediaServiceProvider);

    this.conversationCellMembersInjector =
        ConversationCell_MembersInjector.create(
            resolveConversationServiceProvider,
            resolveMessageServiceProvider,
            resolveMediaServiceProvider);

    this.loadHistoryControllerMembersInjector =
        LoadHistoryController_MembersInjector.create(resolveMessageServiceProvider);

    this.unreadMessagesScannerMembersInjector =
        UnreadMessagesScanner_MembersInjector.create(resolveMessageServiceProvider);

    this.interlocutorsManagerMembersInjector =
        InterlocutorsManager_MembersInjector.create(
            resolveMessageServiceProvider, resolveConversationServiceProvider);

    this.externalShareConversationSelectorDialogMembersInjector =
        ExternalShareConversationSelectorDialog_MembersInjector.create(
            resolveMessageServiceProvider);

    this.pictureCropDialogMembersInjector =
        PictureCropDialog_MembersInjector.create(
            resolveMediaServiceProvider, resolveUserServiceProvider);

    this.sidebarControllerMembersInjector =
        SidebarController_MembersInjector.create(resolveMediaServiceProvider);

    this.userSearchResultCellMembersInjector =
        UserSearchResultCell_MembersInjector.create(resolveMediaServiceProvider);

    this.directContactsShareChooserServiceMembersInjector =
        DirectContactsShareChooserService_MembersInjector.create(
            resolveConversationServiceProvider, resolveMediaServiceProvider);

    // MessageService itself receives only the media provider. The message-service provider above
    // is a separate binding resolved from the module.
    this.messageServiceMembersInjector =
        MessageService_MembersInjector.create(resolveMediaServiceProvider);
  }

  /**
   * GlobalState has no members injector in this component, so a no-op injector accepts the
   * instance and changes nothing.
   */
  @Override
  public void inject(GlobalState globalState) {
    MembersInjectors.<GlobalState>noOp().injectMembers(globalState);
  }

  /**
   * Delegates to the injector built in initialize. Because initialize runs inside the constructor,
   * that injector is always set before inject can be called.
   */
  @Override
  public void inject(MainActivity mainActivity) {
    mainActivityMembersInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(SearchUsersDialog searchUsersDialog) {
    searchUsersDialogMembersInjector.injectMembers(searchUsersDialog);
  }

  @Override
  public void inject(CathMessengerNotificationService cathMessengerNotificationService) {
    cathMessengerNotificationServiceMembersInjector.injectMembers(
        cathMessengerNotificationService);
  }

  @Override
  public void inject(LoginDialog loginDialog) {
    loginDialogMembersInjector.injectMembers(loginDialog);
  }

  @Override
  public void inject(ChatDialog chatDialog) {
    chatDialogMembersInjector.injectMembers(chatDialog);
  }

  @Override
  public void inject(ConversationListFragment conversationListFragment) {
    conversationListFragmentMembersInjector.injectMembers(conversationListFragment);
  }

  @Override
  public void inject(ReplayActionsController replayActionsController) {
    replayActionsControllerMembersInjector.injectMembers(replayActionsController);
  }

  @Override
  public void inject(MessageGroupCell messageGroupCell) {
    messageGroupCellMembersInjector.injectMembers(messageGroupCell);
  }

  @Override
  public void inject(StatusBarNotificationsController statusBarNotificationsController) {
    statusBarNotificationsControllerMembersInjector.injectMembers(statusBarNotificationsController);
  }

  @Override
  public void inject(MessageRespondInStatusBarBroadcastReceiver messageRespondInStatusBarBroadcastReceiver) {
    messageRespondInStatusBarBroadcastReceiverMembersInjector.injectMembers(messageRespondInStatusBarBroadcastReceiver);
  }

  @Override
  public void inject(MainActivityIntentHandler mainActivityIntentHandler) {
    mainActivityIntentHandlerMembersInjector.injectMembers(mainActivityIntentHandler);
  }

  @Override
  public void inject(SyncController syncController) {
    syncControllerMembersInjector.injectMembers(syncController);
  }

  @Override
  public void inject(MediaSectionController mediaSectionController) {
    mediaSectionControllerMembersInjector.injectMembers(mediaSectionController);
  }

  @Override
  public void inject(MessageCell messageCell) {
    messageCellMembersInjector.injectMembers(messageCell);
  }

  /**
   * MediaService goes through a no-op injector, unlike MessageService further down, which receives
   * a media-service provider.
   */
  @Override
  public void inject(MediaService mediaService) {
    MembersInjectors.<MediaService>noOp().injectMembers(mediaService);
  }

  @Override
  public void inject(ThumbnailsAdapter thumbnailsAdapter) {
    thumbnailsAdapterMembersInjector.injectMembers(thumbnailsAdapter);
  }

  @Override
  public void inject(SendMessageRequestFactory sendMessageRequestFactory) {
    sendMessageRequestFactoryMembersInjector.injectMembers(sendMessageRequestFactory);
  }

  @Override
  public void inject(ConversationCell conversationCell) {
    conversationCellMembersInjector.injectMembers(conversationCell);
  }

  @Override
  public void inject(LoadHistoryController loadHistoryController) {
    loadHistoryControllerMembersInjector.injectMembers(loadHistoryController);
  }

  @Override
  public void inject(UnreadMessagesScanner unreadMessagesScanner) {
    unreadMessagesScannerMembersInjector.injectMembers(unreadMessagesScanner);
  }

  @Override
  public void inject(InterlocutorsManager interlocutorsManager) {
    interlocutorsManagerMembersInjector.injectMembers(interlocutorsManager);
  }

  @Override
  public void inject(ExternalShareConversationSelectorDialog externalShareConversationSelectorDialog) {
    externalShareConversationSelectorDialogMembersInjector.injectMembers(externalShareConversationSelectorDialog);
  }

  @Override
  public void inject(PictureCropDialog pictureCropDialog) {
    pictureCropDialogMembersInjector.injectMembers(pictureCropDialog);
  }

  @Override
  public void inject(SidebarController sidebarController) {
    sidebarControllerMembersInjector.injectMembers(sidebarController);
  }

  @Override
  public void inject(UserSearchResultCell userSearchResultCell) {
    userSearchResultCellMembersInjector.injectMembers(userSearchResultCell);
  }

  @Override
  public void inject(DirectContactsShareChooserService directContactsShareChooserService) {
    directContactsShareChooserServiceMembersInjector.injectMembers(directContactsShareChooserService);
  }

  @Override
  public void inject(MessageService messageService) {
    messageServiceMembersInjector.injectMembers(messageService);
  }

  /**
   * Collects the single required module. servicesModule may be called more than once, and the last
   * non-null value wins.
   */
  public static final class Builder {
    private ServicesModule servicesModule;

    private Builder() {}

    /**
     * Fails with an IllegalStateException naming ServicesModule when no module was ever set, for
     * example builder().build() with no servicesModule call.
     */
    public ServicesComponent build() {
      if (servicesModule == null) {
        throw new IllegalStateException(ServicesModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerServicesComponent(this);
    }

    public Builder servicesModule(ServicesModule servicesModule) {
      // Rejects null at once, so the check in build only catches the case where this setter was
      // never called.
      this.servicesModule = Preconditions.checkNotNull(servicesModule);
      return this;
    }
  }
}
