// Small working replacement of the masked phone field (not served here): a plain text field whose rawText is the digits typed, without any mask characters.
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MaskedEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    val rawText: String
        get() = text.toString().filter(Char::isDigit)
}
