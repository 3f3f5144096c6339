/*
 * Wraps the platform TextToSpeech behind TTSController. Construction starts the engine
 * asynchronously, and its init callback either reports an error to serviceListener or marks the
 * engine ready, checks that engines are installed and attaches a progress listener. read speaks
 * only when ready and isActive are both true, passing data through parser first. Volume and the
 * utterance id travel in params, and progress callbacks are forwarded to serviceListener.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import android.content.Context
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale

class TTSEngine(val context: Context): TTSController {

    private var innerTextToSpeech: TextToSpeech? = null
    private var supported = true

    private var ready = false
    private var params: Any? = null

    /**
     * Any assignment to isActive stops current speech. onDone sets it back to false after each
     * utterance, so callers must set it to true again before the next read.
     */
    override var isActive = false
        set(value) {
            field = value
            stop()
        }

    override var language: Locale?
        get() = innerTextToSpeech?.let{tts -> getMyLanguage(tts) }
        set(value) {
            innerTextToSpeech?.let {tts->
                if(getMyLanguage(tts) != value && value != null && assertLanguageSupported(value)){
                    tts.language = value
                }
            }
        }

    override var speechRate: Float? = null
        set(value) {
            // The value is stored even when no engine exists, but it is never reapplied later.
            value?.let { innerTextToSpeech?.setSpeechRate(it) }
            field = value
        }
    override var pitch: Float? = null
        set(value) {
            value?.let { innerTextToSpeech?.setPitch(value) }
            field = value
        }

    override var volume: Float? = null
        set(value) {
            // On Lollipop and later the Bundle carries only the volume, because speak takes the id
            // separately. Earlier versions get the id map plus the volume as a string. A null
            // volume leaves params untouched.
            value?.let { v ->
                params = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, v) }
                else getMapParams().apply {
                    put(TextToSpeech.Engine.KEY_PARAM_VOLUME, v.toString())
                }
            }
            field = value
        }

    override var parser: AsyncParser? = null

    override var serviceListener: TTSServiceListener? = null

    private fun getMyLanguage(tts:TextToSpeech): Locale?{
        // An exception while reading voice or language yields the default locale, while a missing
        // engine or voice yields null.
        return runCatching {
            if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) innerTextToSpeech?.voice?.locale
            else innerTextToSpeech?.language
        }.getOrDefault(Locale.getDefault())
    }

    private val onInitListener = TextToSpeech.OnInitListener { status ->

        val error = when (status) {

            TextToSpeech.SUCCESS -> null

            TextToSpeech.LANG_MISSING_DATA -> "language not available"

            TextToSpeech.LANG_NOT_SUPPORTED -> "language not supported"

            else -> "some error occurred"
        }

        // a failed engine is reported to the listener, if any, and never becomes ready
        if (error != null) serviceListener?.onError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, error))
        else ttsReady()
    }

    init {
        innerTextToSpeech = TextToSpeech(context.applicationContext, onInitListener)
    }


    private fun ttsReady() {
        // Stops a repeated init callback from running setup and onReady twice.
        if(ready) return
        ready = true
        // A missing-data result here is only logged and does not stop setup.
        if(innerTextToSpeech?.language == null)
            innerTextToSpeech?.setLanguage(language)?.also { status->
                if(status == TextToSpeech.LANG_MISSING_DATA) Log.e("TTS", "This Language has missing data")
            }
        assertServiceAvailable()
        // Without any installed engine, no progress listener is attached and onReady is never
        // sent. The failure is reported only when setListener is next called.
        if (supported) {
            initProgressListener()
            this.serviceListener?.onReady()
        }
    }

    private fun assertServiceAvailable()  {
        supported = innerTextToSpeech?.engines.isNullOrEmpty().not()
    }

    private fun assertLanguageSupported(language: Locale?) : Boolean{
        // verify the language is supported
        return (innerTextToSpeech?.run{
        // On Lollipop and later, an empty available-language set rejects every locale. Otherwise
        // every result except LANG_NOT_SUPPORTED counts as supported, including missing data.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP && availableLanguages.isNullOrEmpty()) {
            false
        } else {
             isLanguageAvailable(language) != TextToSpeech.LANG_NOT_SUPPORTED
        }
    } ?: false).also { supported ->
            if(supported.not() && ready)Log.e("TTS", "This Language is not supported")
        }

    }



    private fun initProgressListener() {
        innerTextToSpeech?.setOnUtteranceProgressListener(progressListener)
    }

    inner class ProgressListener : UtteranceProgressListener() {

        var handleStopped: ((Int) -> Unit)? = null

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
        }

        override fun onDone(id: String?) {
            isActive = false
            serviceListener?.onEnd(true)
            Log.d("TTS", "Done speaking")
        }

        override fun onError(id: String?) {
            Log.d("TTS", "some error occurred")
            serviceListener?.onError(NRError(RecognitionErrorCodes.ERROR_READING, id))
        }


        /**
         * onEnd(false) lets listeners tell an interrupted utterance from one that finished through
         * onDone.
         */
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            serviceListener?.onEnd(false)
        }


        override fun onStart(id: String?) {
            Log.d("TTS", "Started speaking")
            serviceListener?.onStart()
        }


    }

    private val progressListener : UtteranceProgressListener by lazy { ProgressListener() }

    fun setListener(serviceListener: TTSServiceListener?): TTSEngine {
        this.serviceListener = serviceListener
        // supported starts true, so this fires only after ttsReady found no engines.
        if (!supported) {
            this.serviceListener?.onError(NRError(VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, "language not supported"))
        }
        return this
    }


    override fun read(data: Any?) {
        if (ready && isActive && data != null)
            parser?.parse(data) { sourceText ->
                if(params == null ) params = getParams()
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
                    innerTextToSpeech?.speak(sourceText, TextToSpeech.QUEUE_FLUSH, params as Bundle, MESSEGE_ID)
                else
                    innerTextToSpeech?.speak(sourceText, TextToSpeech.QUEUE_FLUSH, params as HashMap<String,String>)
            }
    }

    override fun isSpeaking(): Boolean? {
        return innerTextToSpeech?.isSpeaking
    }

    override fun stop() {
         innerTextToSpeech?.let {tts ->
             tts.stop()
         } ?: Log.e("TTS", "TextToSpeech engine is null")
    }

    override fun clear() {
        // After this, ready stays true but the engine is null, so read does nothing and stop only
        // logs.
        innerTextToSpeech?.shutdown()
        innerTextToSpeech?.setOnUtteranceProgressListener(null)
        serviceListener = null
        innerTextToSpeech = null
    }

    private fun getParams(): Any = if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) getMapParams() else Bundle()
    private fun getMapParams(): HashMap<String,String> = hashMapOf(Pair(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MESSEGE_ID))

    companion object {
        const val MESSEGE_ID = "message"
        const val END = TextToSpeech.ERROR
    }
}
