package info.garmerix.cathmessenger

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import info.garmerix.cathmessenger.backendstub.BackendStub
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.replayactions.ReplayActionsController
import info.garmerix.cathmessenger.services.RegistrationService
import info.garmerix.cathmessenger.services.firebase.CathMessengerNotificationService
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs the app as Android would under Robolectric (GlobalState from the manifest, then MainActivity),
 * pointed at the in-process backend stand-in through the cathmessenger.backend setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** What the stand-in was asked, as "METHOD /path", in order. */
        val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /** Requests that match answer 500, as a failing backend would. */
        @Volatile var failing: Regex? = null
        /** Requests that match wait while it does. */
        @Volatile var held: Regex? = null

        val backend: BackendStub by lazy {
            BackendStub(0).also { stub ->
                val handle = BackendStub::class.java.getDeclaredMethod("handle", HttpExchange::class.java).apply { isAccessible = true }
                (BackendStub::class.java.getDeclaredField("server").apply { isAccessible = true }.get(stub) as HttpServer).apply { removeContext("/") }
                    .createContext("/") { exchange ->
                        val request = "${exchange.requestMethod} ${exchange.requestURI.path}"
                        val fails = failing?.containsMatchIn(request) == true
                        asked += request
                        while (held?.containsMatchIn(request) == true) Thread.sleep(10)
                        if (fails) exchange.sendResponseHeaders(500, -1).also { exchange.close() } else handle.invoke(stub, exchange)
                    }
            }.start().also { System.setProperty("cathmessenger.backend", it.baseUrl().trimEnd('/')) }
        }
    }

    @Before
    fun pointAtBackend() {
        backend
        failing = null
        held = null
        asked.clear()
    }

    fun askedCount(request: String) = synchronized(asked) { asked.count { it == request } }

    /** What the push service does on the backend's "theres_something_for_you_on_the_server". */
    fun push() = Robolectric.buildService(CathMessengerNotificationService::class.java).create().get()
        .onMessageReceived(RemoteMessage(mapOf("action" to BackendStub.SOMETHING_ON_SERVER)))

    /** Creates the content providers that the manifest declares, as Android does when the app's process starts. */
    @Before
    fun installContentProviders() {
        val context = RuntimeEnvironment.getApplication()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
    }

    /** A copy of the backend stand-in's state, e.g. its pending replay actions. */
    fun stub(field: String): Any = synchronized(backend) {
        backend.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(backend).let { if (it is List<*>) it.toList() else if (it is Map<*, *>) it.toMap() else it }
    }

    /** The device the backend stand-in keeps for a push token. */
    fun backendDevice(token: String?) = (stub("devices") as Map<*, *>)[token]?.toString()

    /** The stand-in holds no replay action that waits for this user. */
    fun noReplayActionsPendingFor(userId: UUID) = (stub("actions") as List<*>).none { "userId=$userId" in "$it" }

    /** Runs the main looper until the condition holds; HTTP answers arrive from other threads. */
    fun waitUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    /** Registers a new account through the app's registration and keeps it, as a finished login does. */
    fun logInNewUser(username: String, firstName: String = "Me", lastName: String = username): Credential {
        val context = RuntimeEnvironment.getApplication()
        var credential: Credential? = null
        RegistrationService(context).performRegistration(username, firstName, lastName, {}, { throw AssertionError(it.message) }) { credential = it }
        waitUntil(60000) { credential != null }
        persistCredentials(context, credential!!)
        return credential!!
    }

    fun launchMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Texts of the shown text views and buttons under the view, in layout order. */
    fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Clears what the app keeps in statics, as a new process would: Robolectric runs every test in one JVM. */
    @Before
    fun freshProcessStatics() {
        Class.forName("info.garmerix.cathmessenger.CredentialsStoreKt").declaredFields
            .filter { it.name.endsWith("Cache") }.forEach { it.isAccessible = true; it.set(null, null) }
        (GlobalEventDispatcher::class.java.getDeclaredField("subscribers").apply { isAccessible = true }.get(null) as MutableList<*>)
            .retainAll { it === StatusBarNotificationsController.instance } // subscribed by this test's application
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        CHAT_DIALOG_IS_LAUNCHED = false
        CURRENT_CHAT_DIALOG_CONVERSATION_ID = uuidEmpty()
    }

    /** Lets this test's requests and timers end, so none of them answers into the next test's statics. */
    @After
    fun quiesce() {
        repeat(2) {
            ReplayActionsController.instance.timer?.cancel()
            requestsAnswered()
        }
    }

    /** Waits until no request of the app's runs and the main looper has handled every answer. */
    fun requestsAnswered() = waitUntil { (FuelManager.instance.executorService as ThreadPoolExecutor).activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle }
}
