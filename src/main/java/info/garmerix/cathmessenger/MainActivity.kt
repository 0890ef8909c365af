/*
 * MainActivity hosts the conversation list and holds back the rest of startup until upgrades
 * finish and a user is logged in. After that, start() unlocks the sidebar and runs replay, sync
 * and FCM registration, then handles the launching intent. The lifecycle callbacks set the shared
 * APP_IS_IN_FOREGROUND flag, subscribe to or leave SyncController and GlobalEventDispatcher, and
 * register or release this device for the conversation in CURRENT_CHAT_DIALOG_CONVERSATION_ID.
 * Back navigation from the key, the home button and the dialogs goes through doBack, which first
 * asks the global event subscribers whether they take over the action.
 */
package info.garmerix.cathmessenger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import dmax.dialog.SpotsDialog

import info.garmerix.cathmessenger.appsettings.IAppSetting
import info.garmerix.cathmessenger.appsettings.settings.CredentialPackageWasPersistedSetting
import info.garmerix.cathmessenger.backend.request.RegisterFCMTokenRequest
import info.garmerix.cathmessenger.backend.servicebus.ServiceBus
import info.garmerix.cathmessenger.customcontrols.CMTextView
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.event.mainactivity.MainActivityIntentHandler
import info.garmerix.cathmessenger.fragments.ConversationListFragment
import info.garmerix.cathmessenger.fragments.currentFragmentBackButtonBehaviorDisabled
import info.garmerix.cathmessenger.fragments.dialogs.ExternalShareConversationSelectorDialog
import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.replayactions.ReplayActionsController
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.android.FileSaveService
import info.garmerix.cathmessenger.services.conversation.ConversationService
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IUpgradeService
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.sync.SyncController

import java.io.InputStream
import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity receives sync progress callbacks, which drive its progress dialog, and is also a
 * global event subscriber, so it receives network, share and timeout events.
 */
class MainActivity : AppCompatActivity(), ISyncControllerCallbacks, IGlobalEvents {
    @Inject
    lateinit var upgradeService: IUpgradeService

    @Inject
    lateinit var conversationService: IConversationService

    lateinit var sidebarController: SidebarController

    /**
     * Stays null until the first sync starts, and each new sync dismisses the old dialog before
     * making a new one.
     */
    private var progressBar: SpotsDialog? = null

    /**
     * Assigned only inside the upgrade completion callback, so reading it before upgrades finish
     * throws UninitializedPropertyAccessException.
     */
    lateinit var conversationList : ConversationListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Injection must happen before upgradeService is used below.
        GlobalState.servicesComponentGraph.inject(this)

        GlobalEventDispatcher.subscribe(this)
        sidebarController = SidebarController(this)
        // The sidebar stays locked until start() unlocks it, so navigation is not available behind
        // the login dialog.
        sidebarController.lockSidebar()
        setVersionLabel()

        // Everything in this block runs only when the upgrade callback fires.
        upgradeService.performUpgradesIfRequired {
            supportActionBar?.setDisplayShowTitleEnabled(false)

            /* Initialize conversation list */
            conversationList = fragmentManager.findFragmentById(R.id.conversationListFragment) as ConversationListFragment

            conversationList.onConversationSelected = {conversationId ->
                ChatDialog().also { it.conversationId = conversationId }.launchFragment(this)
            }

            /* Ask for user credentials, if required */
            if(userLoggedInExists(this))
                // start() is a suspend function because registerFCMToken suspends, so it is
                // launched in a coroutine on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch { start() }
            else {
                // The button is hidden during login and shown again inside start().
                hideAddConversationButton()

                LoginDialog().also {
                    // After a successful login the dialog is removed, and startup then takes the
                    // same path as for a user who is already logged in.
                    it.onLoginProcedureCompleted = {
                        it.killFragment()
                        CoroutineScope(Dispatchers.Main).launch { start() }
                    }
                }.launchFragment(this)
            }
        }
    }

    private fun setVersionLabel() {
        // The label shows versionName followed by versionCode in parentheses.
        packageManager.getPackageInfo(packageName, 0).let {
            (findViewById(R.id.mainActivityAppVersionLabel) as CMTextView).text = "${it.versionName} (${it.versionCode})"
        }
    }

    /**
     * These steps run in a fixed order, and the intent handler is reached only after
     * registerFCMToken returns.
     */
    suspend fun start() {
        sidebarController.unlockSidebar()

        persistCredentialPackageToExternalStorageIfRequired()

        /* Start replay service */
        ReplayActionsController.instance.start()

        /* Start full sync service if should before startup */
        startSyncIfRequired()

        showAddConversationButton()

        registerFCMToken()

        /* Process the intent to define the initial view */
        Log.i("MainActivity", "Starting intent processing...")
        MainActivityIntentHandler(this, intent).handle()
    }

    private fun persistCredentialPackageToExternalStorageIfRequired() {
        val persistedSetting: IAppSetting<Boolean> = CredentialPackageWasPersistedSetting()

        // While the setting reads false, each call to start() starts FileSaveService again.
        if (persistedSetting.get(this))
            return

        startService(Intent(this, FileSaveService::class.java))
    }

    /**
     * Picking a user first leaves the search dialog through doBack and then starts a conversation.
     * The list is redrawn only on success, because no other response callback is overridden here.
     */
    fun launchSearchUsers(v: View) {
        SearchUsersDialog().also {
            it.onUserSelected = { clickedUserId ->
                doBack()

                conversationService.initiate(clickedUserId, object : IAsyncResponse<UUID, ConversationService.ConversationServiceError> {
                    override fun onSuccess(response: UUID) {
                        conversationList.renderList()
                    }
                })
            }
        }.launchFragment(this)

        // doBack shows the button again once the back stack is down to one entry.
        hideAddConversationButton()
    }

    fun hideAddConversationButton() {
        // Wrapped in runOnUiThread so that it can be called from callbacks that may not be on the
        // UI thread.
        runOnUiThread {
            findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).hide()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            // The back key is handled on key-up, and doBack's result is returned as the consumed
            // flag.
            return doBack()

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Returns false when a subscriber overrides back, when back is disabled with more than one
     * stack entry, or when the count reads 1 after a pop. Otherwise it returns true, which
     * includes an empty stack.
     */
    fun doBack(): Boolean {
        var backActionWasOverriden = false

        // The flag becomes true if any subscriber's onBackButtonRequested returns true.
        GlobalEventDispatcher.dispatch {
            if(it.onBackButtonRequested())
                backActionWasOverriden = true
        }

        /* Is the fragment overriding the Back button? */
        if (backActionWasOverriden)
            return false

        /* Sidenav is locked and we are on root page */
        if(currentFragmentBackButtonBehaviorDisabled && fragmentManager.backStackEntryCount == 1)
            // This is the root page with back behaviour disabled, so nothing is popped.
            return true

        /* If there are entries in the stack, decide what to do... */
        if(fragmentManager.backStackEntryCount > 0) {
            /* If sidenav is locked, just return */
            if(currentFragmentBackButtonBehaviorDisabled) {
                return false
            }

            fragmentManager.popBackStack()

            /* If we go back to the original fragment, unlock the sidebar */
            when(fragmentManager.backStackEntryCount == 1) {
                true -> {
                    // These lines bring back the root page's state: the drawer indicator, the add
                    // button and a hidden keyboard.
                    sidebarController.drawerToggle.isDrawerIndicatorEnabled = true
                    showAddConversationButton()
                    hideKeyboard()
                    return false
                }
                false -> { }
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item : MenuItem): Boolean {
        val id = item.itemId

        // The drawer toggle gets the first chance to consume the item. If it does not, home
        // triggers doBack, whose result is ignored, and handling then falls through to super.
        if (sidebarController.drawerToggle.onOptionsItemSelected(item))
            return true

        if (id == android.R.id.home)
            doBack()

        return super.onOptionsItemSelected(item)
    }

    private suspend fun registerFCMToken() {
        /* Dont do it if already registered */
        if(isFCMTokenRegistered(this))
            return

        val token = retrieveAndPersistDeviceToken(this)

        val tokenRequest = RegisterFCMTokenRequest()
        tokenRequest.token = token

        ServiceBus.instance.executeImmediately(tokenRequest)

        // The flag is set only after executeImmediately returns, so a later start tries
        // registration again until then.
        setFCMTokenRegistrationState(this, true)
    }

    override fun onSyncStarted() {
        progressBar?.dismiss()
        // Any dialog from an earlier sync is dismissed first, so this activity shows no more than
        // one.
        progressBar = SpotsDialog(this, getString(R.string.sync_in_progress))
        progressBar?.show()
    }

    override fun onSyncCompleted() {
        progressBar?.dismiss()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        /* Process the new intent */
        MainActivityIntentHandler(this, intent).handle()
    }

    override fun onPause() {
        super.onPause()
        // onStop also releases the active conversation, so a pause followed by a stop calls
        // deregisterActiveDevice twice.
        APP_IS_IN_FOREGROUND = false

        /* Release active conversation */
        if(CURRENT_CHAT_DIALOG_CONVERSATION_ID.hasValue)
            conversationService.deregisterActiveDevice(CURRENT_CHAT_DIALOG_CONVERSATION_ID)
    }

    override fun onDestroy() {
        APP_IS_IN_FOREGROUND = false
        // These unsubscribes repeat the ones in onStop and cover a destroy that happens without a
        // stop.
        SyncController.instance.unsubscribe(this)
        GlobalEventDispatcher.unsubscribe(this)
        super.onDestroy()
    }

    override fun onStop() {
        APP_IS_IN_FOREGROUND = false
        SyncController.instance.unsubscribe(this)
        GlobalEventDispatcher.unsubscribe(this)

        /* Release active conversation */
        if(CURRENT_CHAT_DIALOG_CONVERSATION_ID.hasValue)
            conversationService.deregisterActiveDevice(CURRENT_CHAT_DIALOG_CONVERSATION_ID)

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        APP_IS_IN_FOREGROUND = true

        // Subscribers are told of the resume before the device is registered again as active in
        // the open chat.
        GlobalEventDispatcher.dispatch {
            it.onActivityResume()
        }

        /* Register the device as active in the opened conversation */
        if(CURRENT_CHAT_DIALOG_CONVERSATION_ID.hasValue)
            conversationService.registerActiveDevice(CURRENT_CHAT_DIALOG_CONVERSATION_ID)
    }

    override fun onStart() {
        super.onStart()
        APP_IS_IN_FOREGROUND = true

        // onStop unsubscribes, so the activity subscribes again on every start. This is in
        // addition to the GlobalEventDispatcher subscription made in onCreate.
        SyncController.instance.subscribe(this)
        GlobalEventDispatcher.subscribe(this)

        // A sync starts here on each start only if no successful sync has been recorded and a user
        // is logged in.
        startSyncIfRequired()
    }

    override fun onNetworkStateChanged(lastTimeWasConnected: Boolean, nowIsConnected: Boolean) {
        /* Connectivity was reestablished and we have user logged in, replay offline actions */
        if (!lastTimeWasConnected && nowIsConnected && userLoggedInExists(this))
            ReplayActionsController.instance.start()
    }

    override fun onBackendRequestServerTimeout() {
        Toast.makeText(this, R.string.server_timeout_message, Toast.LENGTH_LONG).show()
    }

    override fun onConversationLeftByMe(conversationId: UUID) {
        // Other conversations are ignored, and navigation goes back only when the open chat is the
        // one that was left.
        if (CURRENT_CHAT_DIALOG_CONVERSATION_ID != conversationId)
            return

        /* Return back to the root fragment, since current conversation does not exist anymore */
        doBack()
    }

    override fun onExternalShareSingleImageAction(imageUri: Uri, conversationId: UUID?) {
        // If openInputStream returns null, no dialog is shown.
        contentResolver.openInputStream(imageUri)?.let {
            fireSharingDialog(MessageType.IMAGE, it, conversationId)
        }
    }

    override fun onExternalShareSingleVideoAction(videoUri: Uri, conversationId: UUID?) {
        contentResolver.openInputStream(videoUri)?.let {
            fireSharingDialog(MessageType.VIDEO, it, conversationId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        GlobalEventDispatcher.dispatch {
            it.onMainActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showAddConversationButton() {
        runOnUiThread {
            findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).show()
        }
    }

    private fun fireSharingDialog(messageType: MessageType, inputStream: InputStream, conversationId: UUID?) {
        /* Render the dialog - the user will choose the conversation, where the image or video should be sent */
        ExternalShareConversationSelectorDialog().let {
            it.sharingData = inputStream
            it.messageType = messageType
            // A null conversation id is replaced with uuidEmpty(), so the selector always receives
            // a non-null id.
            it.directShareConversationId = conversationId ?: uuidEmpty()

            // After a send, the selector is closed, a toast is posted on the UI thread, and a chat
            // opens for the conversation the user picked. selectedConversationId is asserted
            // non-null at that point.
            it.onSuccessfullySent = {
                /* Get back from the dialog */
                doBack()

                runOnUiThread {
                    /* Notify the user about successful operation */
                    Toast.makeText(this, R.string.message_successfully_shared, Toast.LENGTH_SHORT).show()
                }

                /* Launch the chat dialog */
                ChatDialog().also { chatDialog -> chatDialog.conversationId = it.selectedConversationId!! }.launchFragment(this)
            }

            it.launchFragment(this)
        }
    }

    private fun startSyncIfRequired() {
        /* In case we have user logged in and do not have successful sync in memory, start full sync */
        if (!SyncController.instance.syncPerformedSuccessfully && userLoggedInExists(this))
            SyncController.instance.start()
    }
}
