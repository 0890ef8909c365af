/*
 * Gives the two outcomes of a sign-in attempt.
 */
package info.garmerix.cathmessenger.models

enum class AuthenticationResult {
    Success,
    WrongUsernameOrPassword
}
