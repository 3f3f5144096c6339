package com.welrolix.accessibility.voice

import android.content.Context
import android.view.View
import android.widget.TextView

/** Abstract class for audible queries recognition */
abstract class VoiceRecognizer(protected var context: Context) {

    /**
     * Null until bindOutputView is called.
     */
    protected var textView: TextView? = null
    protected var actionView: View? = null

    /** Sets the target text view for the recognized text */
    fun bindOutputView(textView: TextView): VoiceRecognizer {
        // Returns this so that calls can be chained.
        this.textView = textView
        return this
    }

}
