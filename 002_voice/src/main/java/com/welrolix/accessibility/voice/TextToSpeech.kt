/*
 * Wraps the platform text-to-speech engine, which is created during construction and reports back
 * through onInitListener. A SUCCESS status leads to ttsReady, which runs once, applies the chosen
 * locale, checks engines and languages, and calls onTTSReady only if supported. Other statuses go
 * to onTTSError. language() takes effect only if set before initialization completes, and speak
 * does nothing until then.
 */
package com.welrolix.accessibility.voice

import android.content.Context
import android.speech.tts.TextToSpeech.OnInitListener
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale

@Suppress("unused")
class TextToSpeech(context: Context, var textedListener: TextedSpeechListener? = null)
    : VoiceRecognizer(context) {

    private var language: Locale = Locale.getDefault()
    private var supported = true
    private var ready = false

    /**
     * Maps the status to an error message or null; null means ready, and any message is reported
     * as TEXT_TO_VOICE_NOT_AVAILABLE.
     */
    private val onInitListener = OnInitListener { status ->

        when (status) {

            android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED ->
                "language not supported"

            android.speech.tts.TextToSpeech.LANG_MISSING_DATA ->
                "language not available"

            android.speech.tts.TextToSpeech.SUCCESS -> null

            else -> "some error occurred"

        }.let { error ->

            if (error == null) {
                this@TextToSpeech.ttsReady()
            } else {
                this@TextToSpeech.textedListener?.onTTSError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, error))
            }
        }
    }

    /**
     * Property initializers run in order, so onInitListener must stay declared above this line or
     * the engine would receive null.
     */
    val innerTextToSpeech = android.speech.tts.TextToSpeech(context, onInitListener)

    private fun assertServiceAvailable(context: Context) {

        val engines = innerTextToSpeech.engines
        var result = engines != null && engines.isNotEmpty()

        if (result) {

            // On API 21+ any available language counts as supported, not necessarily the chosen
            // one; older APIs check the chosen locale.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                val languages = innerTextToSpeech.availableLanguages

                result = languages != null && languages.isNotEmpty()

            } else {

                val code = innerTextToSpeech.isLanguageAvailable(language)

                result = (code != android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED)

            }
        }

        supported = result
    }

    private fun ttsReady() {

        // Guard so a repeated init callback applies settings and notifies only once.
        if (ready) return

        ready = true
        innerTextToSpeech.language = language
        assertServiceAvailable(context)

        if (supported) {
            textedListener?.onTTSReady(this)
        }
    }

    fun language(languge: Locale): TextToSpeech {
        this.language = languge
        return this
    }

    fun setListener(listener: TextedSpeechListener = object : TextedSpeechListener {}): TextToSpeech {

        textedListener = listener

        // supported starts true and only ttsReady can clear it, so this fires only after
        // initialization failed the check.
        if (!supported) {
            textedListener?.onTTSError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, "language not supported"))
        }
        return this
    }

    fun speak(text: String) {

        // Text passed before initialization is dropped, not queued.
        if (!ready) {
            return
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH discards anything still playing or queued.
            innerTextToSpeech.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            innerTextToSpeech.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null)
        }
    }
}
