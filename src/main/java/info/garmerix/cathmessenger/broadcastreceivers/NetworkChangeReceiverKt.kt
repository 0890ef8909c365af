@file:JvmName("NetworkChangeReceiverKt")

package info.garmerix.cathmessenger.broadcastreceivers

private const val SERVICE_TAG = "NetworkChangeBR"
