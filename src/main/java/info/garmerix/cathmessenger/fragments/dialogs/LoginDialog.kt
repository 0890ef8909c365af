package info.garmerix.cathmessenger.fragments.dialogs

const val FILE_SAVE_INTENT_CREATE_DIR_ACTION = "CREATE_DIRECTORY"
const val FILE_SAVE_INTENT_DIRECTORY_KEY = "DIRECTORY"

const val PICK_CMCP_FILE = 2001
/**
 * Separate request codes tell the permission result which flow asked for it.
 */
private const val WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_CREATION = 2330
private const val WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE_ON_ACCOUNT_IMPORT = 2331
