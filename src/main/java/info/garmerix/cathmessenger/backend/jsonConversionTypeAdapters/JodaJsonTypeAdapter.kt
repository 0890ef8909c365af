package info.garmerix.cathmessenger.backend.jsonConversionTypeAdapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import info.garmerix.cathmessenger.dateTimeMinValue

import java.lang.reflect.Type

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * DateTime travels as an ISO-8601 string, written in UTC.
 */
class JodaJsonTypeAdapter: JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
    override fun serialize(src: DateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        return JsonPrimitive(src.withZone(DateTimeZone.UTC).toString())
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DateTime {
        // A missing element yields the minimum date, never null, since the return type is non-null.
        if (json == null) return dateTimeMinValue()
        // DateTime.parse throws IllegalArgumentException on text that is not ISO-8601.
        return DateTime.parse(json.asString)
    }

}
