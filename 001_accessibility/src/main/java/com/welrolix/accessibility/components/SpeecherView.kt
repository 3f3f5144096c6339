/*
 * A clickable, non-focusable view group that runs speech recognition and relays its callbacks. It
 * builds a VoiceRecognition around SpeechToText and registers itself as the speech listener. Each
 * callback is forwarded to an optional inner listener, and partial and final text are also written
 * to an output TextView. That view comes from bindOutputView or from the textView attribute, which
 * is resolved on attach. release disables the view, releases recognition and drops the stored
 * references.
 */
package com.welrolix.accessibility.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.welrolix.accessibility.R
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognition
import com.welrolix.accessibility.voice.engines.SpeechToText
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.searchForView

open class SpeecherView(context: Context, attributes: AttributeSet?): ViewGroup(context, attributes),
    SpeechedTextListener {

    // Declared before voiceRecognition, whose builder sets the click listener.
    private var myClickListener: View.OnClickListener? = null

    protected val voiceRecognition = VoiceRecognition.create(context) {

        speechAdminister { SpeechToText(context) }
        speechListener { this@SpeecherView }
        bindActionView { this@SpeecherView }
    }

    /**
     * -1 means the textView attribute was absent; onAttachedToWindow looks the view up only for
     * other values.
     */
    private var textId = -1
    private var textView: TextView? = null
    protected var innerListener: SpeechedTextListener? = null

    init {
        if (attributes != null)
            // Attributes are read only when an attribute set is given, and the typed array is
            // recycled in finally even if reading throws.
            context.obtainStyledAttributes(attributes, R.styleable.SpeecherView, 0, 0).apply {
                try {
                    textId = getResourceId(R.styleable.SpeecherView_textView, -1)

                } catch (e: Exception) {
                    textView = null

                } finally {
                    recycle()
                }
            }

        isClickable = true
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * Children are never positioned, so this group serves only as a clickable target.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    fun bindOutputView(textView: TextView) {
        this.textView = textView
    }

    open fun registerListener(listener: SpeechedTextListener?) {
        innerListener = listener
    }

    /**
     * Partial and final results both replace the output text, so the view always shows the latest
     * string.
     */
    override fun onPartialResults(text: String) {
        innerListener?.onPartialResults(text)
        textView?.text = text
    }

    override fun onResults(text: String) {
        innerListener?.onResults(text)
        textView?.text = text
    }

    override fun onActive() {
        innerListener?.onActive()
    }

    override fun onPrepared() {
        innerListener?.onPrepared()
    }

    override fun onStart() {
        innerListener?.onStart()
    }

    override fun onStop() {
        innerListener?.onStop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // resolve the output view referenced by the textView attribute
        if (textId != -1) {
            // Searching from the parent lets a sibling match. The result overrides any view passed
            // earlier to bindOutputView, and the field becomes null when nothing is found.
            textView =  ((parent as ViewGroup).searchForView(textId) as TextView?)
        }
    }

    override fun onError(error: NRError) {
        innerListener?.onError(error)
    }

    fun release() {
        isEnabled = false
        voiceRecognition.release()
        innerListener = null
        myClickListener = null
        textView = null
    }

    /**
     * Unlike stop, this method also reports onCancel to the inner listener.
     */
    fun cancelSpeech() {
        voiceRecognition.speechAdminister?.cancel()
        innerListener?.onCancel()
    }

    fun stop() {
        voiceRecognition.speechAdminister?.stop()
    }

    /**
     * The copy lets onClickListener return the listener, since View offers no getter for it.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        myClickListener = l
    }

    val onClickListener: OnClickListener?
        get() = myClickListener
}
