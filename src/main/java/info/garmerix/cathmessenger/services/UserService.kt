/*
 * Sends user searches and profile picture updates to the backend asynchronously, adapting each
 * RestClient result into the caller's own callbacks.
 */
package info.garmerix.cathmessenger.services

import android.content.Context
import android.graphics.Bitmap

import info.garmerix.cathmessenger.toByteArray
import info.garmerix.cathmessenger.backend.request.SearchUsersRequest
import info.garmerix.cathmessenger.backend.request.UpdateProfileRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.SearchUsersResponse
import info.garmerix.cathmessenger.services.interfaces.IUserService

/**
 * Passes a fresh RestClient the request on every call. searchUsers relays success and error to the
 * caller unchanged; updateProfile calls whenDone either way.
 */
class UserService(private val context: Context) : IUserService {
    /**
     * The in-projected callback type lets a caller pass a handler for any supertype of
     * SearchUsersResponse or BackendError, and the anonymous wrapper adapts it to the exact types
     * RestClient expects.
     */
    override fun searchUsers(searchTerm: String, callbacks: IAsyncResponse<in SearchUsersResponse, in BackendError>) {
        RestClient(context, SearchUsersRequest(searchTerm)).getResponseAsync(object: IAsyncResponse<SearchUsersResponse, BackendError> {
            override fun onSuccess(response: SearchUsersResponse) {
                callbacks.onSuccess(response)
            }

            override fun onError(error: BackendError) {
                callbacks.onError(error)
            }
        })
    }

    override fun updateProfile(profilePicture: Bitmap, whenDone: () -> Unit) {
        // The picture is sent as JPEG at quality 80 on the 0 to 100 scale, so the request carries
        // compressed bytes rather than the bitmap.
        val pictureBytes = profilePicture.toByteArray(Bitmap.CompressFormat.JPEG, 80)
        val request = UpdateProfileRequest(pictureBytes)

        // Success carries no payload, so only completion is passed on.
        RestClient(context, request).getResponseAsync(object: IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                whenDone()
            }

            override fun onError(error: BackendError) {
                // Errors are not reported; the caller is only told the update finished
                whenDone()
            }
        })
    }
}
