/*
 * Singleton Dagger graph that hands the services built by ServicesModule to activities, fragments,
 * dialogs, custom cells, controllers, receivers and background services. Each inject method fills
 * the @Inject members of the object passed to it, and an object's fields stay unset until it calls
 * its matching method itself. The graph can only be built once ServicesModule can be constructed,
 * and that in turn needs the providers graph to exist already.
 */
package info.garmerix.cathmessenger.dependencyinjection

import dagger.Component

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.MainActivity
import info.garmerix.cathmessenger.SidebarController
import info.garmerix.cathmessenger.broadcastreceivers.MessageRespondInStatusBarBroadcastReceiver
import info.garmerix.cathmessenger.customcontrols.ConversationCell
import info.garmerix.cathmessenger.customcontrols.MessageCell
import info.garmerix.cathmessenger.customcontrols.MessageGroupCell
import info.garmerix.cathmessenger.customcontrols.UserSearchResultCell
import info.garmerix.cathmessenger.event.mainactivity.MainActivityIntentHandler
import info.garmerix.cathmessenger.fragments.ConversationListFragment
import info.garmerix.cathmessenger.fragments.dialogs.ExternalShareConversationSelectorDialog
import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog
import info.garmerix.cathmessenger.fragments.dialogs.PictureCropDialog
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.InterlocutorsManager
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.LoadHistoryController
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.MediaSectionController
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ThumbnailsAdapter
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.UnreadMessagesScanner
import info.garmerix.cathmessenger.replayactions.ReplayActionsController
import info.garmerix.cathmessenger.services.MessageService
import info.garmerix.cathmessenger.services.SendMessageRequestFactory
import info.garmerix.cathmessenger.services.android.DirectContactsShareChooserService
import info.garmerix.cathmessenger.services.firebase.CathMessengerNotificationService
import info.garmerix.cathmessenger.services.media.MediaService
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController
import info.garmerix.cathmessenger.sync.SyncController

import javax.inject.Singleton

@Singleton
@Component(modules = [ServicesModule::class])
interface ServicesComponent {
    /**
     * ProvidersComponent also injects GlobalState, so its fields that come from each graph are
     * only set by that graph's own inject call.
     */
    fun inject(application: GlobalState)
    fun inject(mainActivity: MainActivity)
    fun inject(sidebarController: SidebarController)
    fun inject(messageRespondInStatusBarBroadcastReceiver: MessageRespondInStatusBarBroadcastReceiver)
    fun inject(conversationCell: ConversationCell)
    fun inject(messageCell: MessageCell)
    fun inject(messageGroupCell: MessageGroupCell)
    fun inject(userSearchResultCell: UserSearchResultCell)
    fun inject(mainActivityIntentHandler: MainActivityIntentHandler)
    fun inject(conversationListFragment: ConversationListFragment)
    fun inject(externalShareConversationSelectorDialog: ExternalShareConversationSelectorDialog)
    fun inject(loginDialog: LoginDialog)
    fun inject(pictureCropDialog: PictureCropDialog)
    fun inject(searchUserDialog: SearchUsersDialog)
    fun inject(chatDialog: ChatDialog)
    fun inject(interlocutorsManager: InterlocutorsManager)
    fun inject(loadHistoryController: LoadHistoryController)
    fun inject(mediaSectionController: MediaSectionController)
    fun inject(thumbnailsAdapter: ThumbnailsAdapter)
    fun inject(unreadMessagesScanner: UnreadMessagesScanner)
    fun inject(replayActionsController: ReplayActionsController)
    fun inject(messageService: MessageService)
    fun inject(sendMessageRequestFactory: SendMessageRequestFactory)
    fun inject(directContactsShareChooserService: DirectContactsShareChooserService)
    fun inject(cathMessengerNotificationService: CathMessengerNotificationService)
    fun inject(mediaService: MediaService)
    fun inject(statusBarNotificationsController: StatusBarNotificationsController)
    fun inject(syncController: SyncController)
}
