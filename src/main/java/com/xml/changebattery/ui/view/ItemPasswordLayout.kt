/*
 * Draws a six-box code entry: a hidden EditText takes the keystrokes, and a TextWatcher copies its
 * text into the boxes after each change, outlining the box the next digit goes into. When the text
 * length reaches the number of boxes, the listener is called. strPassword reads the same EditText,
 * so it matches what the boxes show.
 */
package com.xml.changebattery.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.xml.changebattery.R

/**
 * Six code boxes over one hidden EditText. Each digit typed shows in its box; when all six are
 * filled the InputCompleteListener is called and strPassword holds the code.
 */
class ItemPasswordLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val boxIds = intArrayOf(
            R.id.txt_itemPassword_1, R.id.txt_itemPassword_2, R.id.txt_itemPassword_3,
            R.id.txt_itemPassword_4, R.id.txt_itemPassword_5, R.id.txt_itemPassword_6
    )
    private val boxes: List<TextView>
    private val editText: EditText
    private var inputCompleteListener: InputCompleteListener? = null

    interface InputCompleteListener {
        fun inputComplete()
    }

    /**
     * The code typed so far.
     */
    val strPassword: String
        get() = editText.text.toString()

    init {
        inflate(context, R.layout.layout_item_password, this)
        // The boxes list keeps the boxIds order, so box i shows the i-th character.
        boxes = boxIds.map { findViewById<TextView>(it)!! }
        editText = findViewById(R.id.edit_itemPassword_input)!!
        // Called once here so the first box is outlined before anything is typed.
        updateBoxes("")
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString() ?: ""
                updateBoxes(code)
                // Fires on each change that leaves exactly six characters; for example, deleting
                // one digit and typing it again calls the listener a second time.
                if (code.length == boxes.size) {
                    inputCompleteListener?.inputComplete()
                }
            }
        })
    }

    private fun updateBoxes(code: String) {
        val density = resources.displayMetrics.density
        for (i in boxes.indices) {
            boxes[i].text = if (i < code.length) code[i].toString() else ""
            // The box the next digit goes into is outlined in the theme colour.
            val frame = GradientDrawable()
            frame.cornerRadius = 4 * density
            frame.setColor(ContextCompat.getColor(context, R.color.white))
            // With code "12", the third box gets the blue outline; when all six are filled,
            // code.length is 6, so no box is blue.
            val color = if (i == code.length) R.color.blue else R.color.main_font
            // coerceAtLeast keeps a 1-pixel stroke on low-density screens, where for example
            // density 0.75 would truncate 1 * density to 0.
            frame.setStroke((1 * density).toInt().coerceAtLeast(1), ContextCompat.getColor(context, color))
            boxes[i].background = frame
        }
    }

    fun setInputCompleteListener(inputCompleteListener: InputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener
    }
}
