/*
 * Handles each intent one at a time on an IntentService worker thread. A CREATE_DIRECTORY intent
 * only creates the directory path named in its extras. Any other intent writes the credential
 * package stored in settings to its file and then marks it as persisted.
 */
package info.garmerix.cathmessenger.services.android

import android.app.IntentService
import android.content.Intent
import android.util.Log

import info.garmerix.cathmessenger.CredentialFileDescriptor
import info.garmerix.cathmessenger.fragments.dialogs.FILE_SAVE_INTENT_DIRECTORY_KEY
import info.garmerix.cathmessenger.get
import info.garmerix.cathmessenger.persist
import info.garmerix.cathmessenger.appsettings.settings.CredentialFileDescriptorSetting
import info.garmerix.cathmessenger.appsettings.settings.CredentialPackageWasPersistedSetting

import java.io.BufferedOutputStream
import java.io.File

class FileSaveService: IntentService("FileSaveService") {
    enum class FileSaveServiceActions { CREATE_DIRECTORY }

    override fun onHandleIntent(intent: Intent?) {
        // The action is matched by enum name, and a null intent or any other action falls through
        // to the credential save.
        if (intent?.action != null && intent.action == FileSaveServiceActions.CREATE_DIRECTORY.name) {
            val path = intent.extras?.get(FILE_SAVE_INTENT_DIRECTORY_KEY)?.toString()
            // A missing extra becomes null through the safe calls, and the !! then throws.
            createDirs(path!!)
            return
        }

        Log.i("FileSaveService", "Trying to save credential package...")
        val credentialPackage: CredentialFileDescriptor? = CredentialFileDescriptorSetting().get(this)
        if (credentialPackage == null) {
            Log.i("FileSaveService", "Credentials package missing in shared preferences, exiting...")
            return
        }

        val dir = File(credentialPackage.path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The result of mkdirs is not checked, so this check is what stops the save when creation
        // failed or the directory is read-only, and it returns without logging.
        if (!dir.canWrite()) {
            return
        }

        // Overwrites the file. The flag is set only after close, so an exception before then
        // leaves it unset; use closes the stream either way.
        BufferedOutputStream(File(credentialPackage.file).outputStream()).use { outputFileStream ->
            outputFileStream.write(credentialPackage.content)
            outputFileStream.flush()
        }
        CredentialPackageWasPersistedSetting(true).persist(this)

        Log.i("FileSaveService", "Successfully persisted credential package...")
    }

    private fun createDirs(path: String) {
        val dir = File(path)
        dir.mkdirs()
    }
}
