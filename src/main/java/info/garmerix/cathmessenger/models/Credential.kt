/*
 * Holds the signed-in user's identity: user id, names, username, generation time string, account
 * key and public and private keys as raw bytes. Every field is marked @Expose, so Gson serializes
 * all of them.
 */
package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.stringEmpty
import java.util.UUID

data class Credential(
        @Expose
        val userId: UUID,

        @Expose
        override var firstName: String = stringEmpty(),

        @Expose
        override var lastName: String = stringEmpty(),

        @Expose
        override var username: String,

        @Expose
        val generatedOn: String,

        @Expose
        val publicKey: ByteArray,

        @Expose
        val privateKey: ByteArray,

        @Expose
        val accountKey: String) : IContainUserName
