/*
 * Maps the cmFont value in a view's XML attributes to a typeface loaded from assets. Null attrs or
 * an unmatched value return Typeface.DEFAULT.
 */
package info.garmerix.cathmessenger.customcontrols

import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import info.garmerix.cathmessenger.R

fun resolveAttributeToTypeface(view: View, attrs: AttributeSet?): Typeface {
    var typeface: Typeface = Typeface.DEFAULT

    if (attrs != null) {
        // The CMButton styleable is used for whatever view is passed in.
        val array = view.context.theme.obtainStyledAttributes(attrs, R.styleable.CMButton, 0, 0)

        try {
            // Font index attribute selects one of the bundled Arimo variants
            when (array.getString(R.styleable.CMButton_cmFont)) {
                "0" -> typeface = Typeface.createFromAsset(view.context.assets, "Arimo-Bold.ttf")
                "1" -> typeface = Typeface.createFromAsset(view.context.assets, "Arimo-BoldItalic.ttf")
                "2" -> typeface = Typeface.createFromAsset(view.context.assets, "Arimo-Italic.ttf")
                "3" -> typeface = Typeface.createFromAsset(view.context.assets, "Arimo-Regular.ttf")
            }
        } finally {
            // Recycling in finally releases the TypedArray even when loading a font asset throws.
            array.recycle()
        }
    }

    return typeface
}
