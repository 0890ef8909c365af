package info.garmerix.cathmessenger

import info.garmerix.cathmessenger.backend.request.RegistrationRequest
import info.garmerix.cathmessenger.backend.request.RequestNewAuthTokenRequest
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.NewAuthTokenResponse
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
    private val accountKey = generateSecureKey(45)
    val id: UUID = send(RegistrationRequest(username, firstName, lastName, publicKey.toBase64String(), accountKey))!!
    private val token = send(RequestNewAuthTokenRequest(username, accountKey))!!.token.token!!

    fun <T> send(request: IRequest<T>): T? {
        val connection = URL(System.getProperty("cathmessenger.backend") + "/" + request.route).openConnection() as HttpURLConnection
        connection.requestMethod = request.restVerb.name
        connection.setRequestProperty("Content-Type", "application/json")
        if (request.requiresAuthentication) connection.setRequestProperty("X-Auth-Token", token)
        if (request.restVerb != RestVerb.GET) {
            connection.doOutput = true
            connection.outputStream.use { it.write(getGson(true).toJson(request).toByteArray()) }
        }
        if (connection.responseCode != 200)
            throw IllegalStateException("${request.route}: ${connection.responseCode} ${connection.getHeaderField("X-Error-Code")}")
        val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return if (body.isEmpty()) null else getGson(false).fromJson(body, request.typeOut)
    }
}
