/*
 * Runs any required upgrades, then signals completion through whenDone.
 */
package info.garmerix.cathmessenger.services.interfaces

interface IUpgradeService
{
	fun performUpgradesIfRequired( whenDone : () -> Unit )
}
