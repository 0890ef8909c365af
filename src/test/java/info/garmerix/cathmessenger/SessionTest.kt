/*
 * Drives MainActivity under Robolectric against the backend through AppTest's helpers, with
 * OtherUser acting as a second member who creates conversations on the server. Each test logs in a
 * user whose name carries a nanoTime suffix, so names differ between runs. It then launches the
 * activity, changes the network, stored settings, tokens or input, and polls with waitUntil for
 * the expected state. started, settle and shown are the shared steps: wait for the session start
 * to finish, run one second of queued main-looper work, and look a fragment up by its tag.
 */
package info.garmerix.cathmessenger

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import info.garmerix.cathmessenger.appsettings.settings.LastAppliedUpgradeToVersionSetting
import info.garmerix.cathmessenger.backend.request.CreateConversationRequest
import info.garmerix.cathmessenger.backend.request.GetConversationsRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetConversationsResponse
import info.garmerix.cathmessenger.models.AuthToken
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.services.IAsyncResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration
import java.util.UUID

/** Upgrades, the session start, authentication, push registration, navigation. */
class SessionTest : AppTest() {

    /**
     * The session counts as started only once the search-users button is visible and the push
     * token is registered, so tests begin after both have happened.
     */
    private fun started(activity: MainActivity) = waitUntil { activity.findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).isShown && isFCMTokenRegistered(activity) }
    /**
     * Runs the main-looper work posted for the next second, so handlers queued by clicks,
     * broadcasts and fragment transactions have run before the next assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Checks the activity's framework fragmentManager, not a support one, for a fragment under
     * this tag.
     */
    private fun shown(activity: MainActivity, tag: String) = activity.fragmentManager.findFragmentByTag(tag) != null

    /** Another member starts a conversation with me on the server. */
    private fun conversationWith(me: Credential): UUID {
        // A new member for each call, named with nanoTime so repeated calls get distinct names.
        val other = OtherUser("other_${System.nanoTime()}")
        // The conversation key is encrypted once with each member's RSA public key, so both sides
        // can recover it.
        val key = generateSecureKey()
        // The conversation's id is picked here and sent with the request, so the caller gets it
        // without reading the server's answer.
        return UUID.randomUUID().also { other.send(CreateConversationRequest(it, me.userId, key.encryptUsingRSA(other.publicKey), key.encryptUsingRSA(me.publicKey), null)) }
    }

    @Test
    fun networkRegainedReplaysWhatWaitsOnTheServer() {
        val me = logInNewUser("net_${System.nanoTime()}")
        val activity = launchMainActivity()
        started(activity)
        Thread.sleep(2500) // the first replay pass (a second after start) has asked the server
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Setting the shadow's active network alone notifies no one; the CONNECTIVITY_CHANGE
        // broadcast lets the app's receivers see the new state, and settle lets them run.
        fun network(state: NetworkInfo.State) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
            activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE")); settle()
        }
        network(NetworkInfo.State.DISCONNECTED)
        // Created while the app sees itself offline and after the first replay pass, so the
        // conversation has to arrive through the pass that reconnecting starts.
        val conversationId = conversationWith(me)
        network(NetworkInfo.State.CONNECTED)
        // Waits for this user's replay queue to drain before reading the local conversations.
        waitUntil { noReplayActionsPendingFor(me.userId) }
        assertTrue(activity.conversationService.getAllRanked().any { it.id == conversationId })
    }

    @Test
    fun upgradesRunFromTheLastAppliedVersionThenTheSessionStarts() {
        val context = RuntimeEnvironment.getApplication()
        val me = logInNewUser("upgraded_${System.nanoTime()}")
        val conversationId = conversationWith(me)
        // installed at version 13, synced and registered for push then
        LastAppliedUpgradeToVersionSetting(13).persist(context)
        // The stored state says sync already completed and push is already registered. The
        // conversation found after the upgrades and the device record on the server are therefore
        // expected to come from the upgrade steps.
        context.getSharedPreferences("SYNC", 0).edit().putString("SYNC_STATE", "COMPLETED").commit()
        setFCMTokenRegistrationState(context, true)
        val activity = launchMainActivity()
        // 14, 25, 27 and 28 sync in full, 44 asks for the push token again; the others have no package
        waitUntil { LastAppliedUpgradeToVersionSetting().get(context) == 44 }
        assertTrue(activity.conversationService.getAllRanked().any { it.id == conversationId })
        started(activity)
        // The backend's device record is matched by its text, showing the device was registered
        // again for this user with the current push token and the device model.
        waitUntil { backendDevice(getDeviceToken())?.contains("userId=${me.userId}, token=${getDeviceToken()}, model=${Build.MODEL}") == true }
    }

    @Test
    fun aRejectedTokenIsFetchedAgainAndTheRequestSentAgain() {
        val context = RuntimeEnvironment.getApplication()
        logInNewUser("token_${System.nanoTime()}")
        started(launchMainActivity())
        // The token from the session start; every replacement below must differ from it.
        val first = getAuthToken(context)!!.token!!
        // Three ways a stored token goes bad: the server forgets every token, the app holds a
        // well-formed UUID the server never issued, or the app holds a string that is not a UUID.
        val breakings = listOf({ backend.expireAllTokens() }, { persistToken(context, AuthToken().apply { token = UUID.randomUUID().toString() }) },
            { persistToken(context, AuthToken().apply { token = "malformed" }) })
        // seen.add returns false for a token already met, so each round must end with a newly
        // issued token rather than an earlier one.
        val seen = mutableSetOf(first)
        for (breakToken in breakings) {
            breakToken()
            val broken = getAuthToken(context)!!.token!!
            var answer: GetConversationsResponse? = null
            // A plain request through the app's RestClient; its success after a broken token shows
            // the client fetched a new token and sent the request again.
            RestClient(context, GetConversationsRequest()).getResponseAsync(object : IAsyncResponse<GetConversationsResponse?, BackendError> {
                override fun onSuccess(response: GetConversationsResponse?) { answer = response }
            })
            // Only onSuccess sets answer, so this waits for the retried request's answer.
            waitUntil { answer != null }
            assertTrue(seen.add(getAuthToken(context)!!.token!!))
            // The broken token must be replaced in storage, not just worked around for one
            // request.
            assertNotEquals(broken, getAuthToken(context)!!.token)
        }
        // a valid token is reused
        val kept = getAuthToken(context)!!.token
        var answered = false
        // One more request with the good token; afterwards the stored token must be unchanged.
        RestClient(context, GetConversationsRequest()).getResponseAsync(object : IAsyncResponse<GetConversationsResponse?, BackendError> {
            override fun onSuccess(response: GetConversationsResponse?) { answered = true }
        })
        waitUntil { answered }
        assertEquals(kept, getAuthToken(context)!!.token)
    }

    @Test
    fun backKeyHomeAndDrawer() {
        logInNewUser("nav_${System.nanoTime()}")
        val activity = launchMainActivity()
        started(activity)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val back = { activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)).also { settle() } }
        // Simulates the toolbar's home button, which reaches the activity through
        // onOptionsItemSelected under android.R.id.home.
        val home = { activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)).also { settle() } }
        val frame = { drawer.computeScroll(); settle() } // Robolectric draws no frames for the drawer's slide
        home() // the drawer toggle has it at the root
        frame()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        back()
        frame()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // The search button opens SearchUsersDialog and hides itself while the dialog is up; back
        // reverses both.
        activity.findViewById<View>(R.id.mainActivitySearchUsersButton).performClick(); settle()
        assertTrue(shown(activity, "SearchUsersDialog"))
        assertFalse(activity.findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).isShown)
        back()
        assertFalse(shown(activity, "SearchUsersDialog"))
        assertTrue(activity.findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).isShown)

        activity.findViewById<View>(R.id.mainActivitySearchUsersButton).performClick(); settle()
        // Home with the dialog open must close it and return the toolbar to the drawer indicator
        // rather than an up arrow.
        home()
        assertFalse(shown(activity, "SearchUsersDialog"))
        assertTrue(activity.sidebarController.drawerToggle.isDrawerIndicatorEnabled)
    }

    @Test
    fun aSharedImageIsHandledAtLaunchAndAfterTheActivityStopped() {
        logInNewUser("share_${System.nanoTime()}")
        // A temporary file gives the share a file Uri that the activity can open.
        val image = File.createTempFile("shared", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
        // setup creates, starts and resumes the activity with the share as its launch intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, share).setup()
        waitUntil { shown(controller.get(), "ExternalShareConversationSelectorDialog") }
        // The selector is dismissed here so that it showing up again after the restart can only
        // come from the second share.
        controller.get().doBack(); settle()
        assertFalse(shown(controller.get(), "ExternalShareConversationSelectorDialog"))

        // stopped and started again, the activity hears global events once more
        controller.pause().stop().restart().newIntent(share).resume()
        // The selector showing again proves the restarted activity handled the share delivered
        // through newIntent.
        waitUntil { shown(controller.get(), "ExternalShareConversationSelectorDialog") }
    }
}
