/*
 * Shows one credential file's name and, on a tap anywhere in the cell, passes that same file to
 * the owner's onSelect callback.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity

import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout

import java.io.File

import kotlinx.android.synthetic.main.credential_import_cell.view.*

@BindsToLayout(R.layout.credential_import_cell)
class CredentialImportCell(activity: Activity, file: File) : CustomControl(activity) {
    var onSelect: ((File) -> Unit)? = null

    init {
        credentialImportCellFileNameLabel.text = file.name

        credentialImportCellWrapper.setOnClickListener {
            // A tap does nothing until onSelect is assigned.
            onSelect?.invoke(file)
        }
    }
}
