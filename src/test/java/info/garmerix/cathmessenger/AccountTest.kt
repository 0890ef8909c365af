package info.garmerix.cathmessenger

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.GsonBuilder
import info.garmerix.cathmessenger.appsettings.settings.CredentialPackageWasPersistedSetting
import info.garmerix.cathmessenger.appsettings.settings.LastAppliedUpgradeToVersionSetting
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog
import info.garmerix.cathmessenger.fragments.dialogs.PICK_CMCP_FILE
import info.garmerix.cathmessenger.services.android.FileSaveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Register, save the credential package, import it, the session start, push registration, the drawer header. */
class AccountTest : AppTest() {
    /**
     * Set at the start of each test by launchMainActivity; every helper below reads it, so none of
     * them may run before that.
     */
    private lateinit var activity: MainActivity
    /**
     * Looked up by tag on each read, so it becomes null once the dialog has been dismissed, which
     * is what sessionStarted waits for.
     */
    private val loginDialog get() = activity.fragmentManager.findFragmentByTag("LoginDialog") as LoginDialog?
    private val credentialsFolder get() = File(Environment.getExternalStorageDirectory(), "CathMessenger/Credentials")

    /**
     * Runs the main looper's tasks due within one second of its clock, so delayed UI work such as
     * animations and posted handlers finishes before the next assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)
    /**
     * Each click settles afterwards, so the text read next already reflects the click's result.
     */
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); settle() }
    /**
     * The latest alert dialog Robolectric recorded, whether or not it still shows; comparing it by
     * identity tells whether a new dialog came up.
     */
    private fun lastDialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * The login dialog only starts the service and Robolectric does not run it, so this takes the
     * recorded intent, checks that it targets FileSaveService, and runs onStartCommand by hand
     * with that same intent. Reading nextStartedService consumes the recorded start, so this is
     * called once per expected start.
     */
    private fun runStartedFileSaveService() {
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(FileSaveService::class.java.name, intent.component!!.className)
        Robolectric.buildService(FileSaveService::class.java, intent).create().startCommand(0, 1)
    }

    /** The system's answer to the dialog's permission request. */
    private fun answerPermission(requestCode: Int, result: Int) {
        settle()
        // Under Robolectric a permission request shows up as a started activity whose intent lists
        // the requested names; reading it here also consumes it.
        val request = shadowOf(activity.application).nextStartedActivity
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // The answer goes straight to the dialog fragment with the caller's request code, as the
        // system would deliver it after the user replies.
        loginDialog!!.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(result))
        settle()
    }

    /**
     * The header's current drawable, compared by identity to notice when it has been replaced.
     */
    private val picture get() = activity.findViewById<ImageView>(R.id.sidebarHeaderProfilePicture).drawable

    private fun sessionStarted(username: String, pictureBefore: Drawable) {
        // Polled with waitUntil, because the session starts only after HTTP answers arrive on
        // other threads.
        waitUntil { loginDialog == null && activity.findViewById<FloatingActionButton>(R.id.mainActivitySearchUsersButton).isShown }
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(android.view.Gravity.START))
        assertEquals(username, text(R.id.sidebarHeaderUsernameLabel))
        // An identity check, so any newly set drawable counts, whatever it shows.
        waitUntil { picture !== pictureBefore }
        // the push token reaches the backend through the ServiceBus and the flag is kept
        waitUntil { isFCMTokenRegistered(activity) && backendDevice(getDeviceToken())?.contains("userId=${getCredentials(activity).userId}, token=${getDeviceToken()}, model=${Build.MODEL}") == true }
    }

    @Test
    fun registerSaveThePackageAndStartTheSession() {
        val taken = OtherUser("taken_${System.nanoTime()}")
        val username = "me_${System.nanoTime()}"
        activity = launchMainActivity()
        waitUntil { loginDialog != null }
        // The version label is compared with the exact string; the number in parentheses matches
        // the 44 checked as the last applied upgrade at the end.
        assertEquals("beta-0.0.787 (44)", text(R.id.mainActivityAppVersionLabel))
        click(R.id.loginDialogCreateNewAccountButton)

        // Fills all three fields on every call so that no earlier case's values carry over,
        // submits, and returns the error label as it reads after the settle.
        fun proceed(name: String, password1: String, password2: String): String {
            type(R.id.loginDialogUsernameEditText, name)
            type(R.id.loginDialogPassword1EditText, password1)
            type(R.id.loginDialogPassword2EditText, password2)
            click(R.id.loginDialogProceedCreateAccount)
            return text(R.id.loginDialogErrorsTextView)
        }
        // Each case breaks one rule while the other fields are valid, so the error shown is that
        // rule's; for example "abc" fails the username length while both passwords match.
        assertEquals(activity.getString(R.string.error_username_is_blank), proceed("", "secret1", "secret1"))
        assertEquals(activity.getString(R.string.error_username_min_length), proceed("abc", "secret1", "secret1"))
        assertEquals(activity.getString(R.string.error_password_is_blank), proceed(username, "", ""))
        assertEquals(activity.getString(R.string.error_password_repeat_mismatch), proceed(username, "secret1", "secret2"))
        assertEquals(activity.getString(R.string.error_password_is_too_short), proceed(username, "abc", "abc"))
        // back leaves the form for the first page, emptied
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); settle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginDialogFlowCreateAccountArea).visibility)
        // The username field was emptied when the form closed.
        assertEquals("", text(R.id.loginDialogUsernameEditText))
        click(R.id.loginDialogCreateNewAccountButton)
        // The returned text is not checked here, because the taken-name error comes from the
        // backend's answer and appears later, which is what the next line waits for.
        proceed(taken.username, "secret1", "secret1")
        waitUntil { text(R.id.loginDialogErrorsTextView) == activity.getString(R.string.error_username_already_taken, taken.username) }
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); settle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginDialogFlowCreateAccountArea).visibility)
        // Reopened after the second back press, so the form starts empty again.
        click(R.id.loginDialogCreateNewAccountButton)

        // The names are typed before proceed so that registration sends them; the drawer header
        // later shows "Ann Lee".
        type(R.id.loginDialogFirstNameEditText, "Ann")
        type(R.id.loginDialogLastNameEditText, "Lee")
        proceed(username, "secret12", "secret12")
        // the write permission is explained, asked for and granted
        waitUntil(60000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.dialog_explanation_why_write_permission_is_required), shadowOf(lastDialog()).message)
        // The credentials are already stored while the explanation shows, before any file is
        // written.
        assertEquals(username, getCredentials(activity).username)
        // refused once, the explanation comes again
        val refused = lastDialog()
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Denied under the dialog's request code.
        answerPermission(2330, PackageManager.PERMISSION_DENIED)
        // A new explanation dialog, not the refused one shown again.
        assertTrue(lastDialog() != refused && lastDialog().isShowing)
        // Granted in Robolectric first, so the app's own permission check after the answer finds
        // it held.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerPermission(2330, PackageManager.PERMISSION_GRANTED)
        // Once access is granted, the label shows the folder the package will be written to.
        assertTrue(text(R.id.loginDialogSaveCredentialsPathLabel).endsWith(credentialsFolder.absolutePath))

        click(R.id.loginDialogSaveCredentialsButton)
        // The final screen repeats the chosen password.
        assertEquals("secret12", text(R.id.loginDialogFinalScreenPasswordLabel))
        // Runs the save that the button started; the file lands at username.cmcp in the
        // credentials folder.
        runStartedFileSaveService()
        val saved = File(credentialsFolder, "$username.cmcp")
        waitUntil { CredentialPackageWasPersistedSetting().get(activity) }
        // Decrypting the file with the account password must yield JSON that names the user.
        assertTrue(AESCrypto("secret12").decryptAsString(saved.readBytes()).contains("\"username\":\"$username\""))

        // Read before continuing, so that sessionStarted can tell when the picture was replaced.
        val placeholder = picture
        click(R.id.loginDialogContinueButton)
        sessionStarted(username, placeholder)
        assertEquals("Ann Lee", text(R.id.sidebarHeaderFirstNameLastNameLabel))
        // the package was kept already, so start() leaves it
        assertEquals(null, shadowOf(activity.application).nextStartedService)
        assertEquals(44, LastAppliedUpgradeToVersionSetting().get(activity))
    }

    @Test
    fun logInWithASavedCredentialPackage() {
        // Two accounts are registered and kept; the preferences are cleared and the statics reset
        // afterwards, so the app starts with neither account known.
        val accounts = listOf("first_", "second_").map { logInNewUser(it + System.nanoTime()) }
        RuntimeEnvironment.getApplication().getSharedPreferences(SHARED_PREFERENCE_NAME, 0).edit().clear().commit()
        freshProcessStatics() // a device with no account: a new process, with nothing cached
        credentialsFolder.mkdirs()
        // Each account is written as Gson JSON encrypted with "password" plus its index
        // ("password0" and "password1"), in a file named after its username, and that file name is
        // what the cells show.
        val files = accounts.mapIndexed { i, it -> File(credentialsFolder, "${it.username}.cmcp").apply { writeBytes(AESCrypto("password$i").encrypt(GsonBuilder().create().toJson(it))) } }
        activity = launchMainActivity()
        waitUntil { loginDialog != null }
        click(R.id.loginDialogImportCredentialsButton)
        // The import asks for the same write permission as saving does; answerPermission checks
        // the requested name.
        assertEquals(activity.getString(R.string.dialog_explanation_why_read_permission_is_required), shadowOf(lastDialog()).message)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerPermission(2331, PackageManager.PERMISSION_GRANTED)
        // After the grant, a CREATE_DIRECTORY start of FileSaveService is recorded; only its
        // action is checked, and the service is not run.
        assertEquals(FileSaveService.FileSaveServiceActions.CREATE_DIRECTORY.name, shadowOf(activity.application).nextStartedService.action)

        // one cell per package found
        val cells = activity.findViewById<ViewGroup>(R.id.loginDialogImportFoundCredentialsArea).let { area -> (0 until area.childCount).map { area.getChildAt(it) } }
        // Each cell shows exactly one text, its file name; both sides are sorted because the cell
        // order is not asserted.
        assertEquals(files.map { it.name }.sorted(), cells.map { shownTexts(it).single() }.sorted())
        // Types into the password dialog that tapping a cell or picking a file opens, then presses
        // its positive button.
        fun decrypt(password: String) = lastDialog().run {
            findViewById<EditText>(R.id.proposePasswordDialogPasswordInput).setText(password)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        }
        val firstCell = cells.first { shownTexts(it).single() == files[0].name }
        firstCell.findViewById<View>(R.id.credentialImportCellWrapper).performClick(); settle()
        // "short" has five characters and is rejected with a toast before any decryption is tried.
        decrypt("short")
        assertEquals(activity.getString(R.string.password_cant_be_empty_or_less_6_chars), ShadowToast.getTextOfLatestToast())
        firstCell.findViewById<View>(R.id.credentialImportCellWrapper).performClick(); settle()
        // This is the second file's password, so decrypting the first file fails and an error
        // dialog shows.
        decrypt("password1")
        assertEquals(activity.getString(R.string.error_password_didnt_worked), shadowOf(lastDialog()).message)

        // located through the system's document picker instead
        click(R.id.loginDialogLocateCredentialsButton)
        // The app starts the system picker; the test skips it and hands a file Uri for the first
        // package straight to the fragment's onActivityResult.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivity.action)
        loginDialog!!.onActivityResult(PICK_CMCP_FILE, Activity.RESULT_OK, Intent().setData(Uri.fromFile(files[0])))
        settle()
        val placeholder = picture
        // The right password for the first package, so the session starts with its account.
        decrypt("password0")
        sessionStarted(accounts[0].username, placeholder)
        assertEquals(accounts[0].userId, getCredentials(activity).userId)
    }
}
