/*
 * Filters out the interlocutor whose id matches the stored credentials' user id, reading those
 * credentials once per element.
 */
package info.garmerix.cathmessenger.services.conversation

import android.content.Context

import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.models.Interlocutor

fun List<Interlocutor>.withoutMe(context: Context) = this.filter { it.id != context.getCredentials().userId }
