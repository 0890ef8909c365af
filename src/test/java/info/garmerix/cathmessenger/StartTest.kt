/*
 * Launches MainActivity without logging a user in, waits for the LoginDialog fragment under its
 * fragmentName tag, prints every text on screen and asserts the create-new-account text is among
 * them.
 */
package info.garmerix.cathmessenger

import info.garmerix.cathmessenger.fragments.dialogs.LoginDialog
import org.junit.Assert.assertTrue
import org.junit.Test

/** The program's start (README): a new install shows the login dialog's choices. */
class StartTest : AppTest() {

    @Test
    fun newInstallShowsTheLoginChoices() {
        val activity = launchMainActivity()
        waitUntil { activity.fragmentManager.findFragmentByTag(LoginDialog().fragmentName) != null }
        val texts = shownTexts(activity.window.decorView)
        println("First screen: " + texts.joinToString(" | "))
        assertTrue(texts.contains(activity.getString(R.string.create_new_account)))
    }
}
