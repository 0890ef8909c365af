/*
 * Lets any type provide an interlocutor's UUID through itsId.
 */
package info.garmerix.cathmessenger.models

import java.util.UUID

interface IContainInterlocutorId{
    val itsId: UUID
}
