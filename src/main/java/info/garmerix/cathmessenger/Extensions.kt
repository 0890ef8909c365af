/*
 * Adds Kotlin extension functions that wrap common Android chores: view animation and visibility,
 * dialogs and toasts, keyboard and text input, network and permission checks, file and bitmap
 * output, and link extraction. Model conversion helpers copy fields from backend responses and
 * users into Interlocutor, ExtendedInterlocutor and Message objects. Several helpers read the
 * signed-in user's Credential through Context.getCredentials(), either to tell whether an id
 * belongs to that user or to get the RSA private key for decryption. Decryption works per key
 * type: RSA with the stored private key, and AES with a conversation key that the caller supplies.
 */
package info.garmerix.cathmessenger

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import info.garmerix.cathmessenger.appsettings.AppSettingsProvider
import info.garmerix.cathmessenger.appsettings.IAppSetting
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.ConversationInterlocutorResponse
import info.garmerix.cathmessenger.backend.response.GetMessageResponse
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.crypto.RSACrypto
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.models.IContainInterlocutorId
import info.garmerix.cathmessenger.models.IContainUserName
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.models.User
import info.garmerix.cathmessenger.services.conversation.ConversationService.ExtendedInterlocutor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.EnumSet
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.nibor.autolink.LinkExtractor
import org.nibor.autolink.LinkSpan
import org.nibor.autolink.LinkType

/**
 * Parses this JSON text into an instance of the given class, using the Gson instance returned by
 * getGson(false).
 */
fun <TOut> String.toObject(type: Class<TOut>): TOut = getGson(false)
    .fromJson(this, type)

/**
 * Base64.DEFAULT breaks the output into lines and ends it with a newline, so the result can hold
 * line breaks.
 */
fun ByteArray.toBase64String() = Base64.encodeToString(this, Base64.DEFAULT)!!

//----------- START: IContainUserName extension functions ----------

fun IContainUserName.toDisplayedName(): String {

    // The username is used only when both name parts are empty; a name made only of spaces is not
    // empty and gets past this check.
    if (this.firstName.isEmpty() && this.lastName.isEmpty()) {
        return this.username
    }
    // Each part is trimmed on its own and then joined with one space, so " Ann" and "Lee " give
    // "Ann Lee".
    return this.firstName.trim() + " " + this.lastName.trim()
}

//----------- END: IContainUserName extension functions ----------
//----------- START: IContainInterlocutorId extension functions ----------
fun IContainInterlocutorId.isMe(context: Context): Boolean = context.getCredentials().userId == this.itsId
fun IContainInterlocutorId.isNotMe(context: Context): Boolean = (this.isMe(context)).not()
//----------- END: IContainInterlocutorId extension functions ----------

// Callers use these in extension form; the plain functions in CredentialsStore.kt and Utils.kt do the work.
fun Context.getCredentials(): Credential = getCredentials(this)
/**
 * Extension form of getAllViews(View); this function only forwards the view to it.
 */
fun View.getAllViews(): List<View> = getAllViews(this)
/**
 * Extension form of executeNotOftenThan; the receiver, lookupTime and callback are passed on
 * unchanged.
 */
fun INeedATimer.executeNotOftenThan(lookupTime: Long, callback: () -> Unit) = executeNotOftenThan(this, lookupTime, callback)

/**
 * Decrypts with the private key taken from the current user's credentials.
 */
fun ByteArray.decryptUsingRSA(context: Context): String = RSACrypto(this, context.getCredentials().privateKey).decrypt()

/**
 * The caller supplies the AES key, which toMessage passes in as the conversation encryption key.
 */
fun ByteArray.decryptUsingAES(encryptionKey: String): String = AESCrypto(encryptionKey).decryptAsString(this)

/**
 * Encrypts with the recipient's public key, the counterpart of decryptUsingRSA.
 */
fun String.encryptUsingRSA(publicKey: ByteArray): ByteArray = RSACrypto(this, publicKey).encrypt()

fun View.fade(inOrOut: Boolean = true, duration: Long = 200, onEnd: () -> Unit = {}){
    val targetAlpha = if(inOrOut) 1f else 0f

    // The view is made visible before it animates, so a fade-in from a hidden view can be seen; a
    // fade-out leaves it VISIBLE with alpha 0.
    this.visibility = View.VISIBLE
    this.animate().alpha(targetAlpha).setDuration(duration).setListener(object: Animator.AnimatorListener{
        override fun onAnimationRepeat(animation: Animator?) {//left empty by intention
        }

        // onEnd runs only when the animation ends, the one callback this listener passes on.
        override fun onAnimationEnd(animation: Animator?) {
            onEnd()
        }

        override fun onAnimationCancel(animation: Animator?) {//left empty by intention
        }

        override fun onAnimationStart(animation: Animator?) {//left empty by intention
        }

    })

}

fun Context.isWriteStoragePermissionGranted(): Boolean{
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        // From API 23 the permission is granted at runtime, so it has to be checked each time.
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }else {//In versions lower than API 23 the access to external storage is granted by default
        return true
    }
}

fun Activity.showOneButtonMessageBox(content: String, buttonTextResource: Int? = null, onFeedback: () -> Unit = {}){
    // Falls back to the standard OK label when the caller gives no button text resource.
    val buttonText = if(buttonTextResource != null) buttonTextResource else R.string.button_ok

    val dialogBuilder = AlertDialog.Builder(this)
    dialogBuilder.setMessage(content)
        .setPositiveButton(this.getString(buttonText), { _, _ ->
            onFeedback()
        })

    // Not cancelable, so the dialog closes only through its button, and onFeedback runs whenever
    // the dialog is closed.
    dialogBuilder.setCancelable(false)
    dialogBuilder.create().show()
}

fun Activity.showOneButtonMessageBox(contentMessageResource: Int, buttonTextResource: Int? = null, onFeedback: () -> Unit = {})
    = this.showOneButtonMessageBox(this.getString(contentMessageResource), buttonTextResource, onFeedback)

fun BackendError.showAsToast(activity: Activity){
    // Posting to the UI thread lets this be called from a background callback.
    activity.runOnUiThread {
        Toast.makeText(activity, this.message, Toast.LENGTH_LONG).show()
    }
}

fun EditText.onTextChanged(callback: (String) -> Unit){
    this.addTextChangedListener(object: TextWatcher{
        // Passes on the field's whole current text after each edit, not the Editable argument.
        override fun afterTextChanged(s: Editable?) = callback(this@onTextChanged.text.toString())

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //since one method is needed the other two are just left empty intentionally
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun Activity.hideKeyboard() {
    val view = this.currentFocus
    // If no view has focus there is no window token, and nothing is done.
    if (view != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}


/**
 * Wraps a bare UUID so it can be passed to helpers that take an IContainInterlocutorId, such as
 * isMe.
 */
fun UUID.asIContainInterlocutorIdAnonymousType(): IContainInterlocutorId = object:IContainInterlocutorId{ override val itsId: UUID get() = this@asIContainInterlocutorIdAnonymousType }

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    this.visibility = View.GONE
}

fun EditText.clearInput() = this.setText(null)
fun EditText.inputIsNullOrEmpty(): Boolean = this.text == null || this.inputValue() == stringEmpty()
fun EditText.inputValue(): String = this.text.toString()


fun Int.dipToPixels(context: Context): Int = this.toFloat().dipToPixels(context)
/**
 * DIP values are multiplied by the screen density and truncated: 16 dip at density 2.0 gives 32
 * px, and 3 dip at density 1.5 gives 4.5, stored as 4.
 */
fun Float.dipToPixels(context: Context): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics).toInt()

/**
 * True when this UUID differs from the value returned by uuidEmpty().
 */
val UUID.hasValue: Boolean get() = this != uuidEmpty()
val UUID.isEmpty: Boolean get() = this.hasValue.not()

fun View.resizeTo(desiredSize: Int, resizeDirection: ResizeDirection,
                  duration: Int = 200,
                  interpolator: AnimationInterpolator = AnimationInterpolator.FAST_OUT_SLOW_IN,
                  onEnd: () -> Unit = {}){
    // A view with zero height gets a layout height of 1 before the animation is built;
    // requestLayout below applies it.
    if(this.height == 0){
        this.layoutParams.height = 1
    }
    // Only one interpolator is handled, so the chosen one decides how the animation is set up.
    when(interpolator){
        AnimationInterpolator.FAST_OUT_SLOW_IN -> {
            val androidInterpolator = FastOutSlowInInterpolator()
            this.requestLayout()

            // The resize to desiredSize in the given direction is done by ResizeAnimation; onEnd
            // is wired to its end callback below.
            val animation = ResizeAnimation(this, desiredSize, resizeDirection, duration)
            animation.interpolator = androidInterpolator
            animation.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?){
                    //left empty by intention
                }

                override fun onAnimationEnd(animation: Animation?){
                    onEnd()
                }

                override fun onAnimationStart(animation: Animation?){
                    //left empty by intention
                }
            })

            animation.start()
        }
    }
}

/**
 * Each call builds a new AppSettingsProvider for this setting and context, so no provider is kept
 * between calls.
 */
fun <TValue>IAppSetting<TValue>.persist(context: Context) = AppSettingsProvider(context, this).persist()
fun <TValue>IAppSetting<TValue>.get(context: Context): TValue = AppSettingsProvider(context, this).get()


fun User.toInterlocutor(): Interlocutor{
    val model = Interlocutor()
    model.id = this.id
    model.firstName = this.firstName
    model.lastName = this.lastName
    model.username = this.username
    return model
}

/**
 * Copies the shared fields and sets the inviter; hasLeftConversation is not set here and keeps
 * ExtendedInterlocutor's default.
 */
fun Interlocutor.toExtendedInterlocutor(invitedByUserId: UUID): ExtendedInterlocutor{
    val extendedVersion = ExtendedInterlocutor()
    extendedVersion.id = this.id
    extendedVersion.firstName = this.firstName
    extendedVersion.lastName = this.lastName
    extendedVersion.username = this.username
    extendedVersion.invitedByUserId = invitedByUserId

    return extendedVersion
}

fun Message.isOfTypeJoinOrLeave(): Boolean = this.type == MessageType.CONVERSATION_JOIN || this.type == MessageType.CONVERSATION_LEAVE
fun Message.isOfMediaType(): Boolean = this.type == MessageType.IMAGE || this.type == MessageType.VIDEO


/**
 * Unlike the Interlocutor conversion, this one also copies hasLeftConversation from the response.
 */
fun ConversationInterlocutorResponse.toExtendedInterlocutor(): ExtendedInterlocutor{
    val model = ExtendedInterlocutor()
    model.id = this.id
    model.firstName = this.firstName
    model.lastName = this.lastName
    model.username = this.username
    model.invitedByUserId = this.invitedByUserId
    model.hasLeftConversation = this.hasLeftConversation
    return model
}

fun List<ExtendedInterlocutor>.findMe(context: Context): ExtendedInterlocutor
    = this.first {
        // first throws NoSuchElementException when no entry matches the signed-in user's id;
        // credentials are read again for each element checked.
        it.id == context.getCredentials().userId
    }

fun GetMessageResponse.toMessage(conversationEncryptionKey: String): Message{
    val model = Message()

    model.id = this.id
    model.createdOn = this.createdOn
    model.conversationId = this.conversationId
    model.interlocutorId = this.userId
    model.type = this.type

    // Only TEXT messages have their content decrypted with the conversation key; every other type
    // keeps Message's default content.
    if(this.type == MessageType.TEXT){
        model.content = this.encryptedMessage.decryptUsingAES(conversationEncryptionKey)
    }

    return model
}

fun Activity.showWarningDialog(messageResId: Int,
                               settingClass: Class<out IAppSetting<Boolean>>,
                               valueToPersist: Boolean = false,
                               onPositiveFeedback: () -> Unit,
                               onNegativeFeedback: () -> Unit = { }){

    val dialogBuilder = AlertDialog.Builder(this)

    @SuppressLint("InflateParams")//no parent is provided in order to not apply the warning layout's layout parameters onto the view that the dialog example is using
    val contentView = this.layoutInflater.inflate(R.layout.warning_box_with_prevention, null)
    val checkbox = contentView.findViewById<CheckBox>(R.id.warningBoxWithPreventionDoNotShowItAgainCheckbox)
    val warningTextLabel = contentView.findViewById<TextView>(R.id.warningBoxWithPreventionWarningTextLabel)
    warningTextLabel.text = this.getString(messageResId)

    checkbox.setOnCheckedChangeListener { _, isChecked ->
        if(isChecked){
            // Builds the setting through reflection, so settingClass must have a public
            // constructor taking a primitive boolean; otherwise getConstructor throws inside this
            // listener.
            val settingInstance = settingClass.getConstructor(Boolean::class.java).newInstance(valueToPersist)
            // The setting is saved only when the box is checked; unchecking it later does not undo
            // the saved value.
            settingInstance.persist(this)
        }
    }

    dialogBuilder.setView(contentView)
        .setPositiveButton(R.string.yes) { _, _ -> onPositiveFeedback() }
        .setNegativeButton(R.string.no) { _, _ -> onNegativeFeedback() }
    // The dialog is left cancelable, so dismissing it with back calls neither feedback callback.
    dialogBuilder.show()
}

fun Activity.showYesNoMessageBox(messageResId: Int,
                                 onPositiveFeedback: () -> Unit,
                                 onNegativeFeedback: () -> Unit = {}){

    val dialogBuilder = AlertDialog.Builder(this)
    dialogBuilder.setMessage(this.getString(messageResId))
        .setPositiveButton(R.string.yes, { _, _ ->
            onPositiveFeedback()
        })
        .setNegativeButton(R.string.no, { _, _ ->
            onNegativeFeedback()
        })

    // Cancelable, so closing the dialog without pressing a button runs neither callback.
    dialogBuilder.setCancelable(true)
    dialogBuilder.create().show()
}

@Suppress("DEPRECATION")
fun Context.isWifiNetwork(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The !! throws a NullPointerException when there is no active network.
    val networkInfo = connectivityManager.activeNetworkInfo!!

    // Both a live connection and a Wi-Fi transport are needed for true.
    return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
}

@Suppress("DEPRECATION")
fun Context.isCellularNetwork(): Boolean{
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo!!

    // Same rule as isWifiNetwork, but for the mobile data transport.
    return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_MOBILE
}


fun InputStream.persistIntoFile(targetFile: File){
    // use closes both this stream and the file stream, even when copying throws, so the receiver
    // cannot be read again afterwards.
    this.use { input ->
        targetFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}

val Message.extension: String
    get() {
        // Only media types have an extension, and any other type throws, so callers should check
        // isOfMediaType first.
        return when(this.type){
            MessageType.IMAGE -> ".jpg"
            MessageType.VIDEO -> ".mp4"
            else -> throw ShitHappensException("Can't get file extension for message type ${this.type}.")
        }
    }

fun Bitmap.toByteArray(compressFormat: Bitmap.CompressFormat, quality: Int): ByteArray{
    val stream = ByteArrayOutputStream()

    // Quality runs from 0 to 100 and is ignored by lossless formats such as PNG.
    this.compress(compressFormat, quality, stream)

    return stream.toByteArray()
}

fun Bitmap.persistIntoFile(destinationFile: File, compressFormat: Bitmap.CompressFormat, quality: Int){
    val fileOutputStream = FileOutputStream(destinationFile)

    // The bitmap is compressed straight into the file, which is created or overwritten.
    this.compress(compressFormat, quality, fileOutputStream)
    fileOutputStream.flush()
    fileOutputStream.close()
}


/**
 * decodeFile returns null when the file cannot be decoded, which leaves the image view empty.
 */
fun ImageView.setFromFilePath(pathToFile: String) = this.setImageBitmap(BitmapFactory.decodeFile(pathToFile))


/**
 * Keeps the same instant and only changes the zone to the device default.
 */
fun DateTime.resolveAsLocalDateTime(): DateTime = this.withZone(DateTimeZone.getDefault())


fun View.isViewVisible(parent: View): Boolean {
    val mapRect = Rect()

    // getHitRect gives the parent's bounds, and the call below then overwrites mapRect.
    parent.getHitRect(mapRect)

    // getLocalVisibleRect fills mapRect with the visible part of this view in its own coordinates
    // and returns true if any part is on screen.
    return this.getLocalVisibleRect(mapRect)
}

@Suppress("unused")
fun View.moveTo(fromX: Float = 0f,
                toX: Float = 0f,
                fromY: Float = 0f,
                toY: Float = 0f,
                duration: Long = 200,
                startOffset: Long = 200,
                withFadeIn: Boolean = false){

    // Passing true makes the child animations share the set's interpolator.
    val animationSet = AnimationSet(true)
    // The from and to values are pixel offsets from the view's current position.
    val translateAnimation = TranslateAnimation(fromX, toX, fromY, toY)
    translateAnimation.duration = duration
    translateAnimation.startOffset = startOffset
    animationSet.addAnimation(translateAnimation)

    if(withFadeIn){
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeInAnimation.duration = duration
        // Duration and start offset match the translation, so the fade and the move run together.
        fadeInAnimation.startOffset = startOffset

        animationSet.addAnimation(fadeInAnimation)
    }

    this.startAnimation(animationSet)
}

/**
 * Extracts the URL and WWW links from a string and returns the first one, or null if there is none
 * @receiver String
 * @return String?
 */
@Suppress("RegExpRedundantEscape")
fun String.getFirstHttpLinkOrNull(): String?{
    // Only URL and WWW links are looked for; email addresses are not matched.
    val matches: Iterable<LinkSpan> = LinkExtractor
        .builder()
        .linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW))
        .build()
        .extractLinks(this)


    return when {
        matches.none() -> null
        else -> {
            // Spans come in text order, so the first one is the earliest link in the string.
            val singleMatch = matches.first()
            try {
                this.substring(singleMatch.beginIndex, singleMatch.endIndex)
            } catch (ex: Exception) {
                null
            }
        }
    }
}

// Forces the popup menu to show item icons via reflection on its internal helper
@Suppress("unused")
@SuppressLint("PrivateApi")
fun PopupMenu.enableIcons(){
    try {
        for (field in this.javaClass.declaredFields) {
            // Only the field named mPopup is used; the value it holds has its
            // setForceShowIcon(boolean) method called with true.
            if ("mPopup" == field.name) {
                field.isAccessible = true
                val menuPopupHelper = field.get(this)
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
            }
        }
    } catch (e: Exception) {
        // Any reflection failure is printed and swallowed, so the menu still shows, only without
        // forced icons.
        e.printStackTrace()
    }
}


fun Menu.leaveOnlyThese(itemsToLeave: Iterable<Int>){
    // The ids are collected first and removed afterwards, since removing during the index loop
    // would shift later items and skip some.
    val itemsToDelete = ArrayList<Int>()

    (0 until this.size())
        .map { this.getItem(it) }
        .filterNot { itemsToLeave.contains(it.itemId) }
        .forEach { itemsToDelete.add(it.itemId) }

    // removeItem works by item id, so each collected id is removed once the scan has finished.
    itemsToDelete.forEach { this.removeItem(it) }
}
