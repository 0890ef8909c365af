package info.garmerix.cathmessenger

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.models.AuthToken
import info.garmerix.cathmessenger.models.Credential

import kotlinx.coroutines.tasks.await

/**
 * Returns the stored credential and reads preferences only until the first success. Throws
 * ShitHappensException when no credential has ever been stored.
 */
fun getCredentials(context: Context) : Credential {
    // From the cache ...
    if(credentialsCache != null) {
        return credentialsCache!!
    }
    // This is the first time we attempt to read a credential ...
    // Look up inside preferences ...
    val credentials = getSharedPreference(context).getString(CREDENTIAL_SHARED_PREFERENCE_ENTRY, null)
        ?: throw ShitHappensException("Attempt to read null credentials.")

    val tmpCredential =  gson.fromJson<Credential>(credentials, Credential::class.java)
    // From here on the cached value is returned and preferences are not read again in this
    // process.
    credentialsCache = tmpCredential
    return tmpCredential
}

/**
 * Null means no token has been stored yet, which is the still-needs-login case.
 */
fun getAuthToken(context: Context) : AuthToken? {
    // Try to get the auth token from the cache
    if(tokenCache != null) {
        return tokenCache
    }
    // !WARNING WARNING WARNING
    // If the auth token is the first time being read and it is not available, we just return null
    // To make the code explicit about this condition and that is the case of still need to login.
    val token = (getSharedPreference(context).getString(AUTH_TOKEN_SHARED_PREFERENCE_ENTRY, null)) ?: return null
    // We got it
    return gson.fromJson<AuthToken>(token, AuthToken::class.java)
}

fun persistToken(context: Context, token: AuthToken) {
    // Serialize
    val tokenJson = gson.toJson(token)
    val editor = getSharedPreference(context).edit()
    editor.putString(AUTH_TOKEN_SHARED_PREFERENCE_ENTRY, tokenJson)
    // apply() writes asynchronously, but the cache is set right after, so reads in this process
    // see the new token at once.
    editor.apply()
    // Store the new token into the cache so we do not need to deserialize it again.
    tokenCache = token
}

fun persistCredentials(context: Context, credential: Credential) {
    val credentialJson = gson.toJson(credential)
    val editor = getSharedPreference(context).edit()
    editor.putString(CREDENTIAL_SHARED_PREFERENCE_ENTRY, credentialJson)
    editor.apply()
    // The cache follows the stored credential, e.g. when another user logs in.
    credentialsCache = credential
}

/**
 * Only the missing-credential exception is caught; a JSON parse failure from gson still
 * propagates.
 */
fun userLoggedInExists(context: Context) : Boolean {
    return try {
        getCredentials(context)
        true
    } catch (e: ShitHappensException) {
        false
    }
}

fun setFCMTokenRegistrationState(context: Context, registered: Boolean) {
    val editor = getSharedPreference(context).edit()
    editor.putBoolean(FCM_TOKEN_REGISTRATION_STATE_SHARED_PREFERENCE_ENTRY, registered)
    editor.apply()
}

/**
 * Defaults to false when the flag has never been written.
 */
fun isFCMTokenRegistered(context: Context) : Boolean {
    return getSharedPreference(context).getBoolean(FCM_TOKEN_REGISTRATION_STATE_SHARED_PREFERENCE_ENTRY, false)
}

suspend fun retrieveAndPersistDeviceToken(context: Context) : String {
    // Suspends until Firebase returns the token; a failed task makes await() throw, and then
    // nothing is stored or cached.
    val deviceToken = FirebaseMessaging.getInstance().token.await()
    // Persists the FCM i.e. Device Token for latter use
    getSharedPreference(context).edit().putString(FCM_TOKEN_SHARED_PREFERENCE_ENTRY, deviceToken).apply()
    fcmTokenCache = deviceToken
    return deviceToken
}

/**
 * Falls back to preferences through the application context, so calling this before
 * GlobalState.onCreate sets globalContext throws.
 */
fun getDeviceToken() : String? {
    if(fcmTokenCache != null) {
        return fcmTokenCache
    }
    return getSharedPreference(GlobalState.globalContext).getString(FCM_TOKEN_SHARED_PREFERENCE_ENTRY, null)
}

/**
 * Every entry in this file lives in one private preferences file, read and written through this
 * accessor.
 */
private val getSharedPreference: (Context) -> SharedPreferences = { context ->
    context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
}
private val gson: Gson = getGson(forceExposeAnnotation = false)

// Keeps the current token in memory as an in memory cache
private var tokenCache : AuthToken? = null

// Keeps the current registered credentials in memory as an in memory cache
private var credentialsCache: Credential? = null

// Keeps the current FCM token (i.e. the device token) in memory as an in memory cache
private var fcmTokenCache: String? = null

private const val AUTH_TOKEN_SHARED_PREFERENCE_ENTRY = "auth_token"
const val SHARED_PREFERENCE_NAME = "credentials"
private const val CREDENTIAL_SHARED_PREFERENCE_ENTRY = "credential"
const val FCM_TOKEN_REGISTRATION_STATE_SHARED_PREFERENCE_ENTRY = "fcm_token_registered"
private const val FCM_TOKEN_SHARED_PREFERENCE_ENTRY = "fcm_token"
