@file:JvmName("RegistrationServiceKt")

package info.garmerix.cathmessenger.services

/**
 * Size argument passed to generateSecureKey for each account key created at registration.
 */
const val accountKeySize = 45
