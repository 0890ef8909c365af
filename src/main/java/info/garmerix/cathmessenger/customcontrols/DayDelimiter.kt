/*
 * A one-label control whose text is a formatted LocalDate.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity

import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout

import kotlinx.android.synthetic.main.day_delimiter.view.*

import org.joda.time.LocalDate

@BindsToLayout(R.layout.day_delimiter)
class DayDelimiter(activity: Activity, dateToDisplay: LocalDate) : CustomControl(activity) {
    init {
        // Joda prints the abbreviated month, a comma, the two-digit day and the year in
        // parentheses; the month text follows the default locale.
        dayDelimiterLabel.text = dateToDisplay.toString("MMM, dd (yyyy)")
    }
}
