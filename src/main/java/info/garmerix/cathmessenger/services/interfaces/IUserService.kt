/*
 * Defines the contract for user search and profile updates; both run asynchronously, with search
 * results or a BackendError delivered through IAsyncResponse and profile updates signalled by
 * whenDone.
 */
package info.garmerix.cathmessenger.services.interfaces

import android.graphics.Bitmap
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.SearchUsersResponse
import info.garmerix.cathmessenger.services.IAsyncResponse

interface IUserService
{
	fun searchUsers(
		searchTerm : String,
		callbacks : IAsyncResponse<in SearchUsersResponse, in BackendError>
	)

	fun updateProfile(
		profilePicture : Bitmap,
		whenDone : () -> Unit
	)
}
