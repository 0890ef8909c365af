package info.garmerix.cathmessenger.customcontrols

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose font comes from the cmFont attribute (see resolveAttributeToTypeface).
 */
class CMTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        typeface = resolveAttributeToTypeface(this, attrs)
    }
}
