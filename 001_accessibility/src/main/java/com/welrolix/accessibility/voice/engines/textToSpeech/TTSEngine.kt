/*
 * Wraps Android's TextToSpeech. Construction starts engine initialisation, and on success ttsReady
 * checks for installed engines, attaches the progress listener and notifies serviceListener.
 * Before read does anything, callers must set a parser and set isActive to true. read hands the
 * data to the parser, whose callback later supplies the text that is spoken. Settings are pushed
 * to the engine as they are assigned, utterance events return through ProgressListener, and clear
 * releases the engine for good.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale

class TTSEngine(val context: Context) : TTSController {

    override var serviceListener: TTSServiceListener? = null

    override var parser: AsyncParser? = null

    /**
     * Every assignment, true or false, halts current speech through stop, so enabling reading also
     * cuts off anything still playing.
     */
    override var isActive: Boolean = false
        set(value) {
            field = value
            stop()
        }

    private var innerTextToSpeech: TextToSpeech? = null
    /**
     * Starts true and is recomputed only in ttsReady, so setListener reports no error before
     * initialisation completes.
     */
    private var supported = true
    /**
     * Set once by ttsReady; read is a no-op while it is false.
     */
    private var ready = false
    private val progressListener by lazy { ProgressListener() }

    override var speechRate: Float? = null
        set(value) {
            field = value
            // A null value is stored but leaves the engine's current rate unchanged.
            value?.let { speechRate -> innerTextToSpeech?.setSpeechRate(speechRate) }
        }

    override var language: Locale?
        get() = innerTextToSpeech?.let { getMyLanguage(it) }
        set(value) {
            innerTextToSpeech?.apply {
                // Skips the call when the locale is unchanged, null or rejected by
                // assertLanguageSupported, so assigning null never resets the engine.
                if (getMyLanguage(this) != value && value != null && assertLanguageSupported(value)) {
                    setLanguage(value)
                }
            }
        }

    override var pitch: Float? = null
        set(value) {
            field = value
            value?.let { pitch -> innerTextToSpeech?.setPitch(pitch) }
        }

    override var volume: Float? = null
        set(value) {
            field = value
            value?.let { volume ->
                params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bundle().apply {
                        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
                    }
                } else {
                    getMapParams().apply {
                        put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.toString())
                    }
                }
            }
        }

    /**
     * Holds a Bundle on Lollipop and later and a HashMap<String, String> before that; read casts
     * it by the same version check and fills it lazily through getParams.
     */
    private var params: Any? = null

    private fun getMyLanguage(tts: TextToSpeech): Locale? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                innerTextToSpeech?.voice?.locale } else { innerTextToSpeech?.language }
        } catch (throwable: Throwable) {
            Locale.getDefault()
        }
    }

    private val onInitListener = TextToSpeech.OnInitListener { status ->
        when (status) {
            TextToSpeech.SUCCESS -> null
            TextToSpeech.LANG_NOT_SUPPORTED -> "language not supported"
            TextToSpeech.LANG_MISSING_DATA -> "language not available"
            else -> "some error occurred"
        }?.let {
            serviceListener?.run {
                onError(
                    NRError(
                        VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, it,
                    )
                )
            }
            // Skipping ttsReady leaves ready false, so read ignores all input.
            return@OnInitListener
        }
        ttsReady()
    }

    init {
        innerTextToSpeech = TextToSpeech(context.applicationContext, onInitListener)
    }

    private fun ttsReady() {

        // Guards against running setup twice, which would reattach the listener and fire onReady
        // again.
        if (ready) return

        ready = true

        innerTextToSpeech?.let { speech ->

            if (speech.language == null) {
                val result = speech.setLanguage(language)
                if (result == TextToSpeech.LANG_MISSING_DATA) {
                    Log.e("TTS", "This Language has missing data")
                }
            }
        }

        assertServiceAvailable()

        if (supported) {
            initProgressListener()
            serviceListener?.onReady()
        }
    }

    private fun assertServiceAvailable() {
        // True only when at least one TTS engine is installed; a null engine counts as
        // unsupported.
        supported = innerTextToSpeech?.engines?.isNotEmpty() ?: false
    }

    private fun assertLanguageSupported(language: Locale): Boolean {

        // Any result other than LANG_NOT_SUPPORTED passes, so LANG_MISSING_DATA still counts as
        // supported; on Lollipop and later an empty availableLanguages set rejects every locale
        // first.
        val result =
            when {
                innerTextToSpeech == null -> false
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && innerTextToSpeech?.availableLanguages.isNullOrEmpty() -> false
                else -> innerTextToSpeech?.isLanguageAvailable(language) != TextToSpeech.LANG_NOT_SUPPORTED
            }

        if (!result && ready)
            Log.e("TTS", "This Language is not supported")

        return result
    }

    private fun initProgressListener() {
        innerTextToSpeech?.setOnUtteranceProgressListener(progressListener)
    }

    /**
     * Returns this for chaining; if ttsReady already found no engine, the new listener gets the
     * error immediately.
     */
    fun setListener(serviceListener: TTSServiceListener?) = apply {
        this.serviceListener = serviceListener
        if (!supported)
            this.serviceListener?.onError(
                NRError(
                    VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE, "language not supported"
                )
            )
    }

    override fun read(data: Any?) {
        // All three must hold and a parser must be set, or the call silently does nothing.
        if (ready && isActive && data != null) {
            parser?.parse(data) { text ->
                if (params == null) {
                    params = getParams()
                }

                // QUEUE_FLUSH drops whatever is queued or playing, so each read replaces the
                // previous utterance; only the legacy map carries the utterance id inside params.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    innerTextToSpeech?.speak(
                        text,
                        /* queueMode =*/ TextToSpeech.QUEUE_FLUSH,
                        params as Bundle,
                        /* utteranceId =*/ MESSEGE_ID
                    );
                } else {
                    innerTextToSpeech?.speak(
                        text,
                        TextToSpeech.QUEUE_FLUSH,
                        params as HashMap<String, String>
                    )
                }
            }
        }
    }

    override fun isSpeaking(): Boolean? = innerTextToSpeech?.isSpeaking

    override fun stop() {
        innerTextToSpeech?.apply {
            stop()

        } ?: Log.e("TTS", "TextToSpeech engine is null")
    }

    /**
     * Shuts the engine down and drops it and the listener; afterwards read, stop and the setters
     * have no engine to act on.
     */
    override fun clear() {
        innerTextToSpeech?.apply {
            shutdown()
            setOnUtteranceProgressListener(null)
        }
        serviceListener = null
        innerTextToSpeech = null
    }

    private fun getParams(): Any {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Bundle()
        else
            getMapParams()
    }

    private fun getMapParams() = hashMapOf(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to MESSEGE_ID)

    inner class ProgressListener: UtteranceProgressListener(){

        var handleStopped : ((Int) -> (Unit))? = null

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
        }

        // Clearing isActive goes through its setter, so stop runs before onEnd(true) is delivered.
        override fun onDone(utteranceId: String?) {
            isActive = false
            serviceListener?.onEnd(true)
            Log.d("TTS", "Done speaking")
        }

        override fun onError(utteranceId: String?) {
            Log.d("TTS", "some error occurred")
            serviceListener?.onError(NRError(RecognitionErrorCodes.ERROR_READING, utteranceId ))
        }

        // Reached when speech is cut off, for example by stop or a flushing read, and reports it
        // as unfinished.
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            serviceListener?.onEnd(false)
        }

        override fun onStart(utteranceId: String?) {
            Log.d("TTS", "Started speaking")
            serviceListener?.onStart()
        }

    }

    companion object {
        const val MESSEGE_ID = "message"
        const val END: Int = TextToSpeech.ERROR
    }

}
