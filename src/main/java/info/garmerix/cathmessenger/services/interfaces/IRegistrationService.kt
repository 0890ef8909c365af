/*
 * Defines the contract for creating an account and checking usernames, reporting every outcome
 * through callbacks.
 */
package info.garmerix.cathmessenger.services.interfaces

import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.services.RegistrationService

interface IRegistrationService
{
	// stepsCallback receives progress steps, onError receives backend failures, and
	// registrationCallback receives the resulting Credential.
	fun performRegistration(
		username : String,
		firstName : String,
		lastName : String,
		stepsCallback : (RegistrationService.RegistrationStep ) -> Unit,
		onError : (error : BackendError) -> Unit,
		registrationCallback : (Credential) -> Unit
	)

	fun userExists(
		username : String,
		callback : (Boolean) -> Unit,
		onError: (error: BackendError) -> Unit
	)
}
