/*
 * Lets Gson carry byte arrays as Base64 text: serialize encodes through toBase64String, and
 * deserialize decodes the element's string with Android Base64.DEFAULT.
 */
package info.garmerix.cathmessenger.backend.jsonConversionTypeAdapters

import android.util.Base64

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.toBase64String

import java.lang.reflect.Type

class ByteArrayJsonTypeAdapter: JsonDeserializer<ByteArray>, JsonSerializer<ByteArray> {
    override fun serialize(src: ByteArray?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        if (src == null) return JsonPrimitive("null")
        return JsonPrimitive(src.toBase64String())
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ByteArray {
        // A missing element yields an empty array instead of null, because the return type is
        // non-null.
        if (json == null) return emptyByteArray()
        // asString fails if the element is not a primitive, and decode throws
        // IllegalArgumentException on text that is not valid Base64.
        return Base64.decode(json.asString, Base64.DEFAULT)
    }

}
