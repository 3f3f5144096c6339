/*
 * Connects a speech provider, a result listener and two optional views into one voice-input
 * object. The Builder's DSL lambdas fill its fields, and build() supplies defaults, registers the
 * listener on the provider and then constructs the VoiceRecognition. At construction the object
 * records the audio-record permission status and makes the action view start the provider on
 * click. release() frees the provider and clears every reference.
 */
package com.welrolix.accessibility.voice

import android.Manifest
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.welrolix.accessibility.voice.engines.SpeechToText

/** Voice recognition entry point, connecting a speech provider, a listener and the bound views */
class VoiceRecognition private constructor(context: Context, speechAdminister: SpeechRecognitionProvider? = null,
                                           speechListener: SpeechedTextListener? = null, actionView: View? = null,
                                           outputView: TextView? = null) {

    /**
     * Holds the checkSelfPermission result taken at construction; init always overwrites the -1
     * default. The permission is only checked here, never requested.
     */
    internal var permissionStatus: Int = -1
    var speechAdminister: SpeechRecognitionProvider? = speechAdminister
    var speechListener: SpeechedTextListener? = speechListener
    var actionView: View? = actionView
    var outputView: TextView? = outputView

    init {
        permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)

        // The click reads the property when it fires, so after release() has nulled
        // speechAdminister the safe call turns clicks into no-ops.
        this.actionView?.setOnClickListener {
            this.speechAdminister?.start()
        }
    }

    class Builder private constructor() {

        private var speechRecognizer: SpeechRecognitionProvider? = null
        private var speechListener: SpeechedTextListener? = null
        private var actionView: View? = null
        private var outputView: TextView? = null

        /**
         * Runs the lambda with this builder as receiver, so calls inside it such as bindOutputView
         * { ... } fill the fields before build().
         */
        constructor(init: Builder.() -> Unit): this() {
            init()
        }

        /** Sets the [SpeechRecognitionProvider] created by [init] */
        fun speechAdminister(init: Builder.() -> SpeechRecognitionProvider): Builder {
            speechRecognizer = init()
            return this
        }

        fun speechAdminister(provider: SpeechRecognitionProvider): Builder {
            speechRecognizer = provider
            return this
        }

        fun speechListener(listener: SpeechedTextListener): Builder {
            speechListener = listener
            return this
        }

        fun speechListener(init: Builder.() -> SpeechedTextListener): Builder {
            speechListener = init()
            return this
        }

        fun bindActionView(init: Builder.() -> View): Builder {
            actionView = init()
            return this
        }

        fun bindOutputView(init: Builder.() -> TextView?) : Builder {
            outputView = init()
            return this
        }

        // final tune of params and creation of the VoiceRecognition object with its assistance
        fun build(context: Context): VoiceRecognition {

            speechRecognizer = speechRecognizer ?: SpeechToText(context)
            // The default listener reads the builder's outputView when a result arrives; if no
            // output view was bound, results are dropped.
            speechListener = speechListener?:  object: SpeechedTextListener {
                override fun onResults(text: String) {
                    outputView?.text = text
                }
            }

            // Cannot throw, because the line above always leaves speechListener non-null. The
            // listener is registered even when no action view is bound.
            speechRecognizer?.registerListener(speechListener!!)

            return VoiceRecognition(context, speechRecognizer, speechListener, actionView, outputView)
        }
    }

    /** Releases all its contents */
    fun release() {

        // The provider is released before its reference is cleared.
        speechAdminister?.release()
        speechAdminister = null
        speechListener = null
        actionView = null
        outputView = null
    }

    companion object {
        /** returns the initiated and assisted VoiceRecognition entry point. */
        fun create(context: Context, init: Builder.() -> Unit): VoiceRecognition {
            // Fills the builder from the DSL lambda and builds with defaults in one call.
            return Builder(init).build(context)
        }
    }

}
