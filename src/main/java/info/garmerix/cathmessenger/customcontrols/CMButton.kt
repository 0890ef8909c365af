package info.garmerix.cathmessenger.customcontrols

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

/**
 * Button whose font comes from the cmFont attribute (see resolveAttributeToTypeface).
 */
class CMButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    init {
        typeface = resolveAttributeToTypeface(this, attrs)
    }
}
