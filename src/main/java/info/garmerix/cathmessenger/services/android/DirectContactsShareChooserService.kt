package info.garmerix.cathmessenger.services.android

import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Bundle
import android.service.chooser.ChooserTarget
import android.service.chooser.ChooserTargetService

import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService

import java.util.UUID

import javax.inject.Inject

/**
 * Extras key under which a share target carries its conversation id as a string.
 */
const val CONTACTS_SHARE_CONVERSATION_KEY = "CONVERSATION_ID"

/**
 * Offers the system share sheet one direct target per one-to-one conversation.
 */
class DirectContactsShareChooserService: ChooserTargetService() {

    @Inject lateinit var conversationService: IConversationService
    @Inject lateinit var mediaService: IMediaService

    /**
     * Injection runs in the constructor, so both services are set before onGetChooserTargets is
     * called.
     */
    init {
        GlobalState.servicesComponentGraph.inject(this)
    }

    override fun onGetChooserTargets(componentName: ComponentName?, filter: IntentFilter?): MutableList<ChooserTarget> {
        val conversations = conversationService.getAllRanked()
        val shareTargets = mutableListOf<ChooserTarget>()
        // Scores start at 1 and drop by 0.01 only when a target is added, keeping the getAllRanked
        // order. The third target scores 0.98, and skipped group conversations leave no gaps. From
        // the 101st target on the score stays at 0, the lowest a target may have.
        var score = 1f

        conversations.forEach {
            val interlocutors = conversationService.getInterlocutors(it.id, false)

            // Only one-to-one conversations are offered as direct share targets
            if (interlocutors.size == 1) {
                val shareEntryTitle = conversationService.getInterlocutorNameFromCache(interlocutors[0])
                val extras = Bundle()
                // The framework hands these extras back with the share intent, so the chosen
                // conversation id arrives as a string.
                extras.putString(CONTACTS_SHARE_CONVERSATION_KEY, it.id.toString())

                shareTargets.add(ChooserTarget(shareEntryTitle, getIcon(interlocutors[0].id), score, componentName, extras))
                score = maxOf(0f, score - 0.01f)
            }
        }

        return shareTargets
    }

    private fun getIcon(interlocutorId: UUID): Icon {
        // Asks for the picture at 27 dp in device pixels. If no file exists, the bundled account
        // icon is used.
        val iconFile = mediaService.getProfilePictureIfExists(interlocutorId, 27.dipToPixels(this))

        return if (iconFile != null && iconFile.exists()) {
            Icon.createWithBitmap(BitmapFactory.decodeFile(iconFile.canonicalPath))
        } else {
            Icon.createWithResource(this, R.drawable.ic_account_bitmap)
        }
    }
}
