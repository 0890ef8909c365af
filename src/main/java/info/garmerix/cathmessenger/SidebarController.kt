/*
 * Runs the navigation drawer of MainActivity. It wires the drawer toggle, fills the header with
 * the logged-in user's name and profile picture, and turns a header tap into an image pick that
 * feeds a crop dialog. At construction it subscribes to the global event dispatcher, so activity
 * results, profile-picture updates and back presses reach it through the IGlobalEvents callbacks.
 * The header is filled once, either at construction when a user is logged in or on the first
 * unlockSidebar call, and headerContentWasSet records which. mediaService is injected in init
 * before any picture load reads it.
 */
package info.garmerix.cathmessenger

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.fragments.dialogs.PictureCropDialog
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IMediaService

import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Request code that ties the chooser started by onProfileEditRequested to the result filtered in
 * onMainActivityResult, which ignores results with any other code.
 */
private const val PICK_IMAGE_REQUEST_CODE = 6910

class SidebarController(
        internal val activity: MainActivity
): IGlobalEvents {
    @Inject
    lateinit var mediaService: IMediaService

    private val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    internal val headerWrapper = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
    val drawerToggle: ActionBarDrawerToggle
    /**
     * Stays false when construction found no logged-in user, so that unlockSidebar can fill the
     * header later, and only once.
     */
    private var headerContentWasSet = false

    init {
        // Injection has to come before setHeaderContent at the end of init, because the picture
        // load there reads the lateinit mediaService.
        GlobalState.servicesComponentGraph.inject(this)
        GlobalEventDispatcher.subscribe(this)

        headerWrapper.setOnClickListener {
            onProfileEditRequested()
        }

        // Both callbacks clear the action bar title. Closing the drawer also reapplies the drawer
        // icon through setToolbar while the indicator is enabled, and syncState then redraws the
        // indicator.
        drawerToggle = object: ActionBarDrawerToggle(activity, drawerLayout, R.string.menu, R.string.menu) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                activity.supportActionBar?.title = null

                if(isDrawerIndicatorEnabled) {
                    setToolbar()
                }

                this.syncState()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                activity.supportActionBar?.title = null

                this.syncState()
            }
        }

        drawerLayout.addDrawerListener(drawerToggle)

        if(userLoggedInExists(activity)) {
            setHeaderContent()
        }
    }

    internal fun setToolbar() {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setHomeButtonEnabled(true)
        activity.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_drawer)
    }

    private fun setHeaderContent() {
        setHeaderLabels()
        setHeaderProfilePicture(getCredentials(activity).userId)
        setToolbar()

        headerContentWasSet = true
    }

    private fun setHeaderLabels() {
        val usernameLabel = headerWrapper.findViewById<TextView>(R.id.sidebarHeaderUsernameLabel)
        val firstNameLastNameLabel = headerWrapper.findViewById<TextView>(R.id.sidebarHeaderFirstNameLastNameLabel)
        val credentials = getCredentials(activity)

        usernameLabel.text = credentials.username

        // When both names are blank the label is cleared, so toDisplayedName is never shown for a
        // user without names.
        if(credentials.firstName.isNotBlank() || credentials.lastName.isNotBlank()) {
            firstNameLastNameLabel.text = credentials.toDisplayedName()
        } else {
            firstNameLastNameLabel.text = null
        }
    }

    fun lockSidebar() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun unlockSidebar() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        // An unlock after the construction-time fill leaves the header as it is; only the first
        // unlock without that fill loads it.
        if(!headerContentWasSet) {
            setHeaderContent()
        }
    }

    private fun onProfileEditRequested() {
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"

        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"

        // The chooser starts from GET_CONTENT and offers the gallery PICK intent as an extra
        // initial choice; both are limited to images.
        val chooserIntent = Intent.createChooser(getIntent, "Select Image")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

        activity.startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST_CODE)
    }

    override fun onMainActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled pick or a foreign request code returns here, before the drawer is closed.
        if(requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return
        }

        if(intent == null) {
            return
        }

        drawerLayout.closeDrawers()

        val launcher = PictureCropDialog()
        launcher.imageUri = intent.data

        // After a finished crop, a toast confirms the update and doBack leaves the dialog.
        launcher.onFinish = {
            Toast.makeText(activity, R.string.successfully_updated_profile_picture, Toast.LENGTH_LONG).show()
            activity.doBack()
        }

        launcher.launchFragment(activity)
    }

    override fun onProfilePictureUpdated(userId: UUID) {
        // Updates for other users are ignored, so only the logged-in user's header picture is
        // reloaded.
        if(userId != getCredentials(activity).userId) {
            return
        }

        setHeaderProfilePicture(userId)
    }

    private fun setHeaderProfilePicture(userId: UUID) {
        CoroutineScope(Dispatchers.Main).launch {
            // The requested picture size is 60 dp converted to pixels for this activity.
            val sizeInPixels = 60.dipToPixels(activity)

            mediaService.getProfilePicture(userId, sizeInPixels) {
                val view = headerWrapper.findViewById<ImageView>(R.id.sidebarHeaderProfilePicture)
                // runOnUiThread posts the view update to the UI thread, whichever thread the media
                // callback runs on.
                activity.runOnUiThread {
                    view.setFromFilePath(it)
                }
            }

        }
    }

    override fun onBackButtonRequested(): Boolean {
        // While the drawer is open, back only closes it and reports the press as handled;
        // otherwise the interface's default answer is returned.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers()
            return true
        }

        return super.onBackButtonRequested()
    }
}
