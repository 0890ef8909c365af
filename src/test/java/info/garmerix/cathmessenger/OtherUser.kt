/*
 * Creates a new backend account when constructed and then acts as that account over raw
 * HttpURLConnection calls. Construction runs in declaration order. An RSA key pair and an account
 * key are made first. send then registers the user with the Base64 public key to get its UUID, and
 * a second send trades the username and account key for the auth token that later calls reuse.
 * send turns an app request into JSON and parses the answer into the request's typeOut. http
 * returns the raw bytes, and upload adds Base64 file bytes to a request's JSON before handing it
 * to http.
 */
package info.garmerix.cathmessenger

import info.garmerix.cathmessenger.backend.request.RegistrationRequest
import info.garmerix.cathmessenger.backend.request.RequestNewAuthTokenRequest
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.NewAuthTokenResponse
import info.garmerix.cathmessenger.services.accountKeySize
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.util.UUID

/**
 * Another member of the backend stand-in, played from a test: the app's own request classes and
 * JSON, sent over plain HTTP with this user's token.
 */
class OtherUser(val username: String, val firstName: String = "Other", val lastName: String = username) {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val privateKey: ByteArray = keys.private.encoded
    val publicKey: ByteArray = keys.public.encoded
    private val accountKey = generateSecureKey(accountKeySize)
    /**
     * A refused registration throws from send, and an empty answer becomes NullPointerException
     * through !!, so an OtherUser that finishes construction is registered and holds a token.
     */
    val id: UUID = send(RegistrationRequest(username, firstName, lastName, publicKey.toBase64String(), accountKey))!!
    private val token = send(RequestNewAuthTokenRequest(username, accountKey))!!.token.token!!

    fun <T> send(request: IRequest<T>): T? {
        // The base address comes from the cathmessenger.backend system property; when it is unset
        // the string starts with "null" and URL throws MalformedURLException.
        val connection = URL(System.getProperty("cathmessenger.backend") + "/" + request.route).openConnection() as HttpURLConnection
        connection.requestMethod = request.restVerb.name
        connection.setRequestProperty("Content-Type", "application/json")
        // Only requests that declare they need authentication carry the token header.
        if (request.requiresAuthentication) connection.setRequestProperty("X-Auth-Token", token)
        if (request.restVerb != RestVerb.GET) {
            connection.doOutput = true
            connection.outputStream.use { it.write(getGson(true).toJson(request).toByteArray()) }
        }
        // Any status but 200, other 2xx codes included, throws with the route, the status and the
        // backend's X-Error-Code header ("null" when the header is absent).
        if (connection.responseCode != 200)
            throw IllegalStateException("${request.route}: ${connection.responseCode} ${connection.getHeaderField("X-Error-Code")}")
        val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        // An empty body gives null, so callers that expect an answer must handle null or use !! as
        // the constructor does.
        return if (body.isEmpty()) null else getGson(false).fromJson(body, request.typeOut)
    }

    /** An upload of the app's (media message, profile picture), its bytes as Base64 "bytes" beside its JSON. */
    fun upload(request: IRequest<Unit>, bytes: ByteArray) =
        http(request.route, getGson(true).toJsonTree(request).asJsonObject.apply { addProperty("bytes", bytes.toBase64String()) }.toString())

    /** The raw answer to a GET (e.g. a media download), or to a POST of the JSON body. */
    fun http(route: String, body: String? = null): ByteArray {
        val connection = URL(System.getProperty("cathmessenger.backend") + "/" + route).openConnection() as HttpURLConnection
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Auth-Token", token)
        // Without a body the connection keeps HttpURLConnection's default GET; unlike send, this
        // path always sends the token.
        if (body != null) connection.apply { requestMethod = "POST"; doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        if (connection.responseCode != 200) throw IllegalStateException("$route: ${connection.responseCode}")
        return connection.inputStream.use { it.readBytes() }
    }
}
