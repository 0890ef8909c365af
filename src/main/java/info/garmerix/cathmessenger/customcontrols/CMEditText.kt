package info.garmerix.cathmessenger.customcontrols

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText whose font comes from the cmFont attribute (see resolveAttributeToTypeface).
 */
class CMEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        typeface = resolveAttributeToTypeface(this, attrs)
    }
}
