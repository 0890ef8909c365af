package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

/**
 * name is the display name shown in the search result cell.
 */
class UserSearchResult {

    @Expose
    var id: UUID = uuidEmpty()

    @Expose
    var name: String = stringEmpty()
}
