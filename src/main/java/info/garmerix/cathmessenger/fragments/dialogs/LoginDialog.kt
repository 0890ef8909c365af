/*
 * Runs the full-screen first-login flow, where a user either creates an account or imports an
 * encrypted credential file. Page areas are swapped with crossFadeViews, and currentPageState
 * tracks the page so that onBackButtonRequested can undo the create and import pages. Account
 * creation checks the form fields and asks registrationService whether the username is taken. If
 * it is free, the dialog registers the user, persists the returned credentials, asks for write
 * permission and then encrypts the credentials with the entered password into a .cmcp file. Import
 * lists the .cmcp files in defaultPath or lets the user pick a document, then decrypts the chosen
 * file with a prompted password. On success it persists the credentials and calls
 * onLoginProcedureCompleted. Permission and document-picker results come back through
 * onRequestPermissionsResult and onActivityResult, keyed by the request codes declared here.
 */
package info.garmerix.cathmessenger.fragments.dialogs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.google.gson.GsonBuilder
import info.garmerix.cathmessenger.CredentialFileDescriptor
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.annotations.FullScreenFragment
import info.garmerix.cathmessenger.annotations.IgnoreBackButtonBehavior
import info.garmerix.cathmessenger.appsettings.settings.CredentialFileDescriptorSetting
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.customcontrols.CMButton
import info.garmerix.cathmessenger.customcontrols.CMEditText
import info.garmerix.cathmessenger.customcontrols.CMTextView
import info.garmerix.cathmessenger.customcontrols.CredentialImportCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.services.RegistrationService
import info.garmerix.cathmessenger.services.android.FileSaveService
import info.garmerix.cathmessenger.services.interfaces.IRegistrationService
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.clearInput
import info.garmerix.cathmessenger.inputValue
import info.garmerix.cathmessenger.hideKeyboard
import info.garmerix.cathmessenger.showAsToast
import info.garmerix.cathmessenger.persist
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.isWriteStoragePermissionGranted
import info.garmerix.cathmessenger.showOneButtonMessageBox
import info.garmerix.cathmessenger.crossFadeViews
import info.garmerix.cathmessenger.persistCredentials
import java.io.File
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.inject.Inject

const val FILE_SAVE_INTENT_CREATE_DIR_ACTION = "CREATE_DIRECTORY"
/**
 * Extra key under which the directory File is passed to FileSaveService when it is asked to create
 * a directory.
 */
const val FILE_SAVE_INTENT_DIRECTORY_KEY = "DIRECTORY"

/**
 * Request code for the document picker; onActivityResult reacts only to this code.
 */
const val PICK_CMCP_FILE = 2001
/**
 * Two separate codes let onRequestPermissionsResult resume either account creation or import after
 * the system permission prompt.
 */
private const val WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_CREATION = 2330
private const val WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_IMPORT = 2331

@IgnoreBackButtonBehavior
@FullScreenFragment
@BindsToLayout(layoutId = R.layout.fragment_login_dialog)
class LoginDialog : DialogFragment(), IGlobalEvents {

    /**
     * Pages the dialog can show; onBackButtonRequested only acts on IMPORT_CREDENTIALS and
     * CREATE_ACCOUNT. ACCOUNT_CREATED also marks the time while a username check is in flight, so
     * back does nothing then.
     */
    private enum class PageState
    {
        MAIN_SCREEN,
        IMPORT_CREDENTIALS,
        CREATE_ACCOUNT,
        ACCOUNT_CREATED
    }

    /**
     * Used with a target page in navigateTo; each page and direction pair picks which areas to
     * cross-fade.
     */
    private enum class NavigationDirection
    {
        BACK,
        FORWARD
    }

    /**
     * Allows only lowercase letters, digits, underscore and dot, with at least one character, so
     * an empty string never matches.
     */
    private val usernameRegex = "^[a-z0-9_.]+\$".toRegex()
    override val fragmentName: String = "LoginDialog"

    /**
     * The single folder used both as the save location for new credential files and as the folder
     * scanned for importable ones.
     */
    private val defaultPath = File("${Environment.getExternalStorageDirectory().absolutePath}/CathMessenger/Credentials")
    private val gson = GsonBuilder().create()

    /**
     * Filled by the registration callback and serialized by proceedWithSavingCredentials; its
     * username also names the exported file.
     */
    var generatedCredentials: Credential?  = null
    /**
     * Assigned by proceedWithPathSelection and read when building the path label and the output
     * file path.
     */
    private var credentialSavePath: File? = null
    /**
     * Updated by navigateTo and submitCredentials and read only by onBackButtonRequested.
     */
    private var currentPageState = PageState.MAIN_SCREEN

    @Inject lateinit var registrationService: IRegistrationService

    /**
     * Invoked by the continue button after export and directly after a successful import.
     */
    var onLoginProcedureCompleted: () -> Unit = {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        // Injection runs before super.onActivityCreated, so registrationService is set before the
        // base class does its setup.
        GlobalState.servicesComponentGraph.inject(this)
        super.onActivityCreated(savedInstanceState)
        // The subscription routes IGlobalEvents calls such as onBackButtonRequested here, and
        // onDestroyView removes it.
        GlobalEventDispatcher.subscribe(this)

        // Start state: only the flow selection area is visible, and every other page area is
        // hidden.
        requireView().findViewById<LinearLayout>(R.id.loginDialogFlowSelectionArea).show()
        requireView().findViewById<ScrollView>(R.id.loginDialogSaveCredentialsArea).hide()
        requireView().findViewById<LinearLayout>(R.id.loginDialogFlowCreateAccountArea).hide()
        requireView().findViewById<ScrollView>(R.id.loginDialogCredentialExportedSuccessArea).hide()
        requireView().findViewById<ScrollView>(R.id.loginDialogImportCredentialsArea).hide()

        requireView().findViewById<CMButton>(R.id.loginDialogCreateNewAccountButton).setOnClickListener {
            navigateTo(PageState.CREATE_ACCOUNT, NavigationDirection.FORWARD)
        }

        // Cancel cross-fades straight back to the selection area without going through navigateTo,
        // so currentPageState and the typed fields stay as they were.
        requireView().findViewById<CMButton>(R.id.loginDialogCancel).setOnClickListener {

            crossFadeViews(
                requireView().findViewById(R.id.loginDialogFlowSelectionArea),
                requireView().findViewById(R.id.loginDialogFlowCreateAccountArea)
            )
        }

        requireView().findViewById<CMButton>(R.id.loginDialogProceedCreateAccount).setOnClickListener {
            submitCredentials()
        }

        requireView().findViewById<CMButton>(R.id.loginDialogSaveCredentialsButton).setOnClickListener {
            proceedWithSavingCredentials()
        }

        requireView().findViewById<CMButton>(R.id.loginDialogContinueButton).setOnClickListener {
            onLoginProcedureCompleted()
        }

        requireView().findViewById<CMButton>(R.id.loginDialogImportCredentialsButton).setOnClickListener {
            navigateTo(PageState.IMPORT_CREDENTIALS, NavigationDirection.FORWARD)
        }

        requireView().findViewById<CMButton>(R.id.loginDialogLocateCredentialsButton).setOnClickListener {
            locateCredentials()
        }

        requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(input: Editable?) { }
            override fun beforeTextChanged(input: CharSequence?, offset: Int, oldCount: Int, newCount: Int) { }

            // The text is lowercased before it is checked, so an uppercase letter passes. Any
            // other disallowed character makes the handler drop the last character of the text:
            // "ab!" becomes "ab" with the cursor at 2, and setText triggers this handler again,
            // which then returns early.
            override fun onTextChanged(input: CharSequence, offset: Int, oldCount: Int, newCount: Int) {
                if (input.toString().toLowerCase().matches(usernameRegex)) return

                // For an empty text, subSequence(0, -1) throws IndexOutOfBoundsException, which is
                // caught and ignored so the field stays empty.
                try {
                    requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText).setText(input.subSequence(0, input.length - 1).toString())
                    requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText).setSelection(input.length - 1)
                } catch (ex: IndexOutOfBoundsException) { }
            }

        })
    }

    private fun locateCredentials() {

        // Asks the system picker for any openable document, because the picker cannot filter by
        // the .cmcp extension.
        val startFilesIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultPath)
            }
        }

        // PICK_CMCP_FILE is matched in onActivityResult. Only a RESULT_OK with a URI leads to
        // decryption.
        startActivityForResult(startFilesIntent, PICK_CMCP_FILE)
    }

    private fun navigateTo(toPageState: PageState, navigationDirection: NavigationDirection) {

        // Each branch passes the area to show first and the area being left second, then records
        // the new page.
        when {
            toPageState == PageState.IMPORT_CREDENTIALS && navigationDirection == NavigationDirection.FORWARD -> {

                crossFadeViews(
                    requireView().findViewById(R.id.loginDialogImportCredentialsArea),
                    requireView().findViewById<LinearLayout>(R.id.loginDialogFlowSelectionArea)
                )

                currentPageState = PageState.IMPORT_CREDENTIALS

                // Entering the import page fills the list of importable files right away.
                startImportProcedure()
            }

            toPageState == PageState.IMPORT_CREDENTIALS && navigationDirection == NavigationDirection.BACK -> {
                crossFadeViews(
                    requireView().findViewById(R.id.loginDialogFlowSelectionArea),
                    requireView().findViewById<ScrollView>(R.id.loginDialogImportCredentialsArea)
                )

                currentPageState = PageState.MAIN_SCREEN
            }

            toPageState == PageState.CREATE_ACCOUNT && navigationDirection == NavigationDirection.FORWARD -> {
                crossFadeViews(
                    requireView().findViewById(R.id.loginDialogFlowCreateAccountArea),
                    requireView().findViewById<LinearLayout>(R.id.loginDialogFlowSelectionArea)
                )

                currentPageState = PageState.CREATE_ACCOUNT
            }

            // The state is reset before the fade starts. The form fields and the error area are
            // cleared only in whenDone, once the create-account area has faded out, so the user
            // does not see them empty while it is still visible.
            toPageState == PageState.CREATE_ACCOUNT && navigationDirection == NavigationDirection.BACK -> {

                currentPageState = PageState.MAIN_SCREEN
                crossFadeViews(
                    requireView().findViewById<LinearLayout>(R.id.loginDialogFlowSelectionArea),
                    requireView().findViewById<LinearLayout>(R.id.loginDialogFlowCreateAccountArea),
                    whenDone = {
                        val firstNameInput = requireView().findViewById<CMEditText>(R.id.loginDialogFirstNameEditText)
                        firstNameInput.clearInput()

                        val lastNameInput = requireView().findViewById<CMEditText>(R.id.loginDialogLastNameEditText)
                        lastNameInput.clearInput()

                        val password1Input = requireView().findViewById<CMEditText>(R.id.loginDialogPassword1EditText)
                        password1Input.clearInput()

                        val password2Input = requireView().findViewById<CMEditText>(R.id.loginDialogPassword2EditText)
                        password2Input.clearInput()

                        val usernameInput = requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText)
                        usernameInput.clearInput()

                        requireView().findViewById<LinearLayout>(R.id.loginDialogErrorsArea).hide()
                    }
                )
            }
        }
    }

    private fun startImportProcedure() {

        // The list is emptied first, so a repeat call after a permission grant does not add
        // duplicate cells.
        requireView().findViewById<LinearLayout>(R.id.loginDialogImportFoundCredentialsArea).removeAllViews()

        val activityContext = requireActivity()
        // Without the permission the method only asks for it and returns;
        // onRequestPermissionsResult calls it again with the import request code.
        if (!activityContext.isWriteStoragePermissionGranted()) {
            activityContext.showOneButtonMessageBox(R.string.dialog_explanation_why_read_permission_is_required, R.string.button_grant) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_IMPORT)
            }

            return
        }

        // ensure, that the folder exists
        Intent(requireActivity(), FileSaveService::class.java).apply {
            action = FileSaveService.FileSaveServiceActions.CREATE_DIRECTORY.name
            putExtra(FILE_SAVE_INTENT_DIRECTORY_KEY, defaultPath)

            requireActivity().startService(this)
        }

        // listFiles returns null when defaultPath is not a listable directory. In that case no
        // cells are added and the explanation label keeps its default text.
        val allImportableFiles = defaultPath.listFiles { it: File ->
            it.extension == "cmcp"
        }

        allImportableFiles?.forEach { singleFile ->
            val singleView = CredentialImportCell(activityContext, singleFile).apply {
                // Picking a listed file runs the same decryption path as a file chosen in the
                // document picker, through a file URI.
                onSelect = {
                    decryptFile(Uri.fromFile(it))
                }
            }

            requireView().findViewById<LinearLayout>(R.id.loginDialogImportFoundCredentialsArea).addView(singleView)
        }

        // The folder could be listed, but holds no credential files
        if (allImportableFiles != null && allImportableFiles.isEmpty()) {
            requireView().findViewById<CMTextView>(R.id.loginDialogExistingCredentialsExplanationLabel).text = getString(R.string.no_credentials_found)
        }
    }

    /**
     * Shared by the file list and the document picker. Nothing is read until the password dialog
     * confirms.
     */
    private fun decryptFile(uri: Uri) {

        proposeToEnterPassword { password ->
            val encryptedContent = requireActivity().contentResolver.openInputStream(uri)?.readBytes()!!
            try {
                val crypto = AESCrypto(password)
                val decryptedJson = crypto.decryptAsString(encryptedContent)
                val decryptedCredential = gson.fromJson(decryptedJson, Credential::class.java)

                persistCredentials(requireActivity(), decryptedCredential)

                onLoginProcedureCompleted()
            }

            catch (ex: Exception) {
                // A wrong password shows up as a padding or authentication-tag failure from the
                // cipher. Only these two exceptions are turned into a message; any other exception
                // is rethrown.
                if (ex is BadPaddingException || ex is AEADBadTagException) {
                    // Tell these facts to the user.
                    requireActivity().showOneButtonMessageBox(R.string.error_password_didnt_worked)
                }

                else {
                    throw ex
                }
            }
        }
    }

    /**
     * The callback receives the password only when it has at least 6 characters, so "abc" produces
     * a toast and the callback is never called.
     */
    private fun proposeToEnterPassword(onPasswordEntered: (password: String) -> Unit) {
        AlertDialog.Builder(requireActivity()).apply {
            setView(requireActivity().layoutInflater.inflate(R.layout.propose_password_dialog_content, null)).apply {
                setPositiveButton(R.string.decrypt) { dialogInterface, _ ->

                    val passwordInput = (dialogInterface as Dialog).findViewById<EditText>(R.id.proposePasswordDialogPasswordInput)

                    val passwordText = passwordInput.inputValue()

                    if (passwordText.isEmpty() || passwordText.length < 6) {
                        // Show an error
                        Toast.makeText(requireActivity(), getString(R.string.password_cant_be_empty_or_less_6_chars), Toast.LENGTH_LONG).show()
                        return@setPositiveButton
                    }

                    requireActivity().hideKeyboard()
                    onPasswordEntered(passwordText)
                }

                setNegativeButton(R.string.cancel, null)
                setTitle(R.string.decrypt_credentials)
            }
        }.show()
    }

    /**
     * Validation failures return before any state changes, so the page stays CREATE_ACCOUNT.
     */
    private fun submitCredentials() {

        if (!basicFieldsAreValid()) return

        val activityContext = requireActivity()
        activityContext.hideKeyboard()
        // Setting ACCOUNT_CREATED before the async check makes back presses do nothing while the
        // request runs. Both failure paths set the state back to CREATE_ACCOUNT.
        currentPageState = PageState.ACCOUNT_CREATED

        // First step: Check, if the username is unique
        val usernameInput = requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText)
        // The username is lowercased and trimmed, and the same normalisation is applied to the
        // name sent for registration.
        val username = usernameInput.inputValue().toLowerCase().trim()

        // The progress dialog stays up through the registration steps. It is dismissed on the
        // finish step, on either error callback, when the username is taken, or in the credential
        // callback.
        showProgressDialog(R.string.loading_msg_username_is_unique)

        registrationService.userExists(username, { usernameIsOccupied: Boolean ->

            // Case 1: The user is occupied. So prompt the user, that this username isn't available.
            if (usernameIsOccupied) {
                currentPageState = PageState.CREATE_ACCOUNT
                dismissProgressDialog()
                // The taken username fills the placeholder of the error text through showError.
                showError(R.string.error_username_already_taken, username)
            }

            // Case 2: The username isn't occupied. Start the registration process.
            else {

                // Read the username again, then the first name and last name
                val currentUsername = requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText).inputValue().toLowerCase().trim()
                val firstName = requireView().findViewById<CMEditText>(R.id.loginDialogFirstNameEditText).inputValue().trim()
                val lastName = requireView().findViewById<CMEditText>(R.id.loginDialogLastNameEditText).inputValue().trim()

                // Start registration
                registrationService.performRegistration(
                    username = currentUsername,
                    firstName = firstName,
                    lastName = lastName,

                    stepsCallback = { status ->
                        when (status) {
                            // Each registration step swaps the progress text; steps not listed
                            // here leave the dialog as it is.
                            RegistrationService.RegistrationStep.START_GENERATING_KEY_PAIRS -> { showProgressDialog(R.string.loading_msg_generate_key_pairs) }
                            RegistrationService.RegistrationStep.START_REGISTERING_ON_BACKEND -> { showProgressDialog(R.string.loading_msg_registering) }
                            RegistrationService.RegistrationStep.FINISH_REGISTERING_ON_BACKEND -> {
                                dismissProgressDialog()
                            }
                            else -> { }
                        }
                    },

                    onError = { error ->
                        currentPageState = PageState.CREATE_ACCOUNT
                        dismissProgressDialog()

                        Toast.makeText(requireActivity(), error.message, Toast.LENGTH_LONG).show()
                        // Toast a message, that something didn't work

                    },

                    registrationCallback = { calculatedCredentials ->
                        // Next step is, that the user needs to save the credentials.
                        dismissProgressDialog()

                        // Persist the credentials.
                        persistCredentials(requireActivity(), calculatedCredentials)

                        generatedCredentials = calculatedCredentials

                        crossFadeViews(
                            requireView().findViewById<ScrollView>(R.id.loginDialogSaveCredentialsArea),
                            requireView().findViewById(R.id.loginDialogFlowCreateAccountArea)
                        )

                        proceedWithPathSelection()
                    }
                )
            }

        }, {

            // This lambda is the error callback of userExists, separate from the registration
            // onError above.
            currentPageState = PageState.CREATE_ACCOUNT
            dismissProgressDialog()
            it.showAsToast(requireActivity())
        })
    }

    /**
     * Also called from onRequestPermissionsResult with the account-creation code, so it may run
     * more than once. The label is rebuilt each time from defaultPath.
     */
    internal fun proceedWithPathSelection() {

        val activityContext = this.requireActivity()
        if (!activityContext.isWriteStoragePermissionGranted()) {
            activityContext.showOneButtonMessageBox(R.string.dialog_explanation_why_write_permission_is_required, R.string.button_grant) {
                // The account-creation request code resumes path selection and the import one
                // resumes the import; onRequestPermissionsResult tells them apart by these codes.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_CREATION)
            }

            return
        }

        // Set the label
        credentialSavePath = defaultPath
        // Writes the resolved folder into the label that shows where the credential file will be
        // saved.
        setPathLabel()

        // Bind the change button
        requireView().findViewById<CMButton>(R.id.loginDialogChangePathButton).setOnClickListener {


        }
    }

    /**
     * Encrypts with the trimmed first password field, the same password the user confirmed during
     * validation.
     */
    private fun proceedWithSavingCredentials() {
        val activityContext = requireActivity()
        val serializedCredentials = gson.toJson(generatedCredentials, Credential::class.java)
        val password = requireView().findViewById<CMEditText>(R.id.loginDialogPassword1EditText).inputValue().trim()

        val crypto = AESCrypto(password)
        val encryptedContent = crypto.encrypt(serializedCredentials)

        // Start a service to save this.
        val startFileSaveServiceIntent = Intent(requireActivity(), FileSaveService::class.java)
        val credentialFileDescriptor = CredentialFileDescriptor()

        // Files are named after the username with the .cmcp extension, for example
        // Credentials/alice_1.cmcp. That matches the extension filter in startImportProcedure, so
        // exported files later appear in the import list.
        credentialFileDescriptor.path = "$credentialSavePath"
        credentialFileDescriptor.file = "${credentialSavePath}/${generatedCredentials?.username}.cmcp"
        credentialFileDescriptor.content = encryptedContent

        val credentialFileDescriptorSetting = CredentialFileDescriptorSetting(credentialFileDescriptor)
        // The descriptor is persisted as a setting before the service is started; the start intent
        // itself carries no extras.
        credentialFileDescriptorSetting.persist(requireActivity())

        activityContext.startService(startFileSaveServiceIntent)

        // Next step: Show the user some final information.
        // Show the user, with which password the credentials were encrypted.
        requireView().findViewById<CMTextView>(R.id.loginDialogFinalScreenPasswordLabel).text = password

        // Close down the save view.
        crossFadeViews(
            requireView().findViewById<ScrollView>(R.id.loginDialogCredentialExportedSuccessArea),
            requireView().findViewById<ScrollView>(R.id.loginDialogSaveCredentialsArea)
        )
    }

    private fun setPathLabel() {
        // Produces text like "<save_to string>: /storage/.../CathMessenger/Credentials".
        requireView().findViewById<CMTextView>(R.id.loginDialogSaveCredentialsPathLabel).text = getString(R.string.save_to) + ": $credentialSavePath"
    }

    /**
     * This dispatches on the request code only and ignores grantResults; each resumed method
     * checks the permission again itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_CREATION -> {
                proceedWithPathSelection()
            }
            WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_IMPORT -> startImportProcedure()
        }
    }

    /**
     * Checks run in order and stop at the first failure, which is shown through showError. The
     * first and last name fields are not checked.
     */
    private fun basicFieldsAreValid(): Boolean
    {
        requireView().findViewById<CMEditText>(R.id.loginDialogUsernameEditText).apply {
            if (inputValue().isBlank()) {
                showError(R.string.error_username_is_blank)
                return false
            }

            // A username of "bob" fails here with the minimum-length error.
            if (inputValue().length < 6) {
                showError(R.string.error_username_min_length)
                return false
            }
        }

        requireView().findViewById<CMEditText>(R.id.loginDialogPassword1EditText).apply {
            if (inputValue().isBlank()) {
                showError(R.string.error_password_is_blank)
                return false
            }

            // Check, if both passwords are equal
            val password1Value = inputValue()
            val password2Value = requireView().findViewById<CMEditText>(R.id.loginDialogPassword2EditText).inputValue()

            // The mismatch check comes before the length check, so "abc" and "abd" report a
            // mismatch rather than a too-short password.
            if (password1Value != password2Value)
            {
                showError(R.string.error_password_repeat_mismatch)
                return false
            }

            if (length() < 6) {
                showError(R.string.error_password_is_too_short)
                return false
            }
        }

        return true
    }

    private fun showError(stringResource: Int, parameterPlaceholder: String? = null)
    {
        // The error area is faded in only while it is GONE; after that, later errors just replace
        // the text.
        if (requireView().findViewById<LinearLayout>(R.id.loginDialogErrorsArea).visibility == View.GONE)
        {
            requireView().findViewById<LinearLayout>(R.id.loginDialogErrorsArea).fade()
        }

        if (parameterPlaceholder == null)
        {
            requireView().findViewById<CMTextView>(R.id.loginDialogErrorsTextView).text = getString(stringResource)

        }

        else {
            // The string resource is expected to contain one format placeholder, which takes
            // parameterPlaceholder.
            requireView().findViewById<CMTextView>(R.id.loginDialogErrorsTextView).text = String.format(getString(stringResource), parameterPlaceholder)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        GlobalEventDispatcher.unsubscribe(this)
    }

    /**
     * Back presses on the create or import page return to the main screen. The value returned to
     * the caller comes from the IGlobalEvents default.
     */
    override fun onBackButtonRequested(): Boolean {

        when (currentPageState) {
            PageState.IMPORT_CREDENTIALS -> navigateTo(PageState.IMPORT_CREDENTIALS, NavigationDirection.BACK)
            PageState.CREATE_ACCOUNT -> navigateTo(PageState.CREATE_ACCOUNT, NavigationDirection.BACK)
            else -> { }
        }

        return super<IGlobalEvents>.onBackButtonRequested()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker, another request code or a result without a URI leaves the dialog
        // unchanged.
        if (requestCode == PICK_CMCP_FILE && resultCode == Activity.RESULT_OK) {
            data?.data?.also { uri ->
                decryptFile(uri)
            }
        }
    }
}
