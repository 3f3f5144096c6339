/*
 * Wraps the platform SpeechRecognizer behind the VoiceRecognizer and SpeechRecognitionProvider
 * contracts. The recognizer is created once at construction and wired to an internal
 * RecognitionListener. That listener turns platform callbacks into calls on whichever
 * SpeechedTextListener was registered last. Each start() cancels any running session, launches a
 * new one and arms a 6-second watchdog coroutine. Most recognizer callbacks disarm the watchdog;
 * if none arrives in time, it reports a timeout and ends the session. stop(), cancel() and
 * release() all disarm the watchdog before touching the recognizer.
 */
package com.welrolix.accessibility.voice.engines

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.SpeechRecognitionProvider
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognizer
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import com.welrolix.accessibility.voice.VoiceRecognizerSpace.VoiceRecognizerTag
import com.welrolix.sdkcore.utils.NRError
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This many candidate transcriptions are requested, but only the first one of each result list is
 * passed on.
 */
private const val EXTRA_MAX_RESULTS = 3

class SpeechToText(context: Context) : VoiceRecognizer(context), SpeechRecognitionProvider{

    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Starts as an empty anonymous listener, so events raised before registerListener go nowhere.
     */
    private var speechListener: SpeechedTextListener? = object : SpeechedTextListener {}
    /**
     * When null, start() adds no silence-length extra and the recognizer's own default applies.
     */
    override var speechCompleteSilenceTimeout: Int? = null
    /**
     * Holds at most one live watchdog; setSpeechSilenceTimeout cancels the previous one before
     * replacing it.
     */
    private var timeoutJob : Job? = null

    /**
     * Evaluated once. When it is false, init never creates the recognizer, so every
     * speechRecognizer?. call becomes a no-op.
     */
    private val isSupported = isSpeechToTextAvailable(context)
    /**
     * Set by start and cleared by onListeningEnd; stop only calls stopListening while it is true.
     */
    private var listeningStarted = false
    override var partialResultsEnabled = false

    private fun isSpeechToTextAvailable(context: Context): Boolean {
        // the recognition check is always overridden, so availability depends on the microphone feature only
        return  ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                and SpeechRecognizer.isRecognitionAvailable(context) or true)
                && context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    }

    /**
     * Replaces any earlier click listener on the view and returns this so calls can be chained.
     */
    fun bindActionView(view: View): SpeechToText {
        actionView = view
        actionView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(it: View) {
                start()
            }
        })
        return this
    }

    /**
     * Replaces the previous listener. On an unsupported device, the new listener gets the
     * not-available error right away.
     */
    override fun registerListener(speechedTextListener: SpeechedTextListener) {
        this.speechListener = speechedTextListener
        if (!isSupported) speechListener?.onError(
            NRError(VoiceRecognizerSpace.VOICE_RECOGNITION_NOT_AVAILABLE, "Speech to text is not available on your device")
        )
    }

    /**
     * Options are read at call time; for example Locale.US becomes the language tag "en-US".
     */
    override fun start(language: Locale) {

        val recognizeIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {

            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResultsEnabled)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, EXTRA_MAX_RESULTS)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.toLanguageTag())
            speechCompleteSilenceTimeout?.let {
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, it )
            }

        }
        speechListener?.onStart()
        // Cancelling first drops any session still running, so only one recognition is ever
        // active.
        speechRecognizer?.cancel()
        speechRecognizer?.startListening(recognizeIntent)
        onListeningStart()
    }

    private fun onListeningStart(){
        listeningStarted = true
        setSpeechSilenceTimeout()
    }

    /**
     * Shared end-of-session step for stop, cancel, release and the watchdog, so onStop is reported
     * from one place.
     */
    internal fun onListeningEnd(){
        listeningStarted = false
        speechListener?.onStop()
    }

    /**
     * Covers only the gap until the recognizer reports readiness, results or an error, since each
     * of those callbacks cancels this job.
     */
    private fun setSpeechSilenceTimeout() {

        cancelTimeout()
        timeoutJob = GlobalScope.launch(Dispatchers.Default) {
            delay(DelayTimeoutToError)
            // Switches to Main because SpeechRecognizer must be used from the main thread.
            withContext(Dispatchers.Main) {
                speechListener?.onError(NRError(RecognitionErrorCodes.ERROR_TIMEOUT, "recognizer failed to get voice input"))
                speechRecognizer?.cancel()
                onListeningEnd()
            }
        }
    }

    /**
     * Lets the recognizer finish and deliver results. Repeated calls do nothing after the first
     * because of the flag check.
     */
    override fun stop() {
        Log.v(VoiceRecognizerTag, "stop: $speechRecognizer")
        cancelTimeout()
        if (listeningStarted) {
            speechRecognizer?.stopListening()
            onListeningEnd()
        }
    }

    /**
     * Unlike stop, this discards input and calls onListeningEnd unconditionally, so onStop fires
     * even when idle.
     */
    override fun cancel() {
        Log.v(VoiceRecognizerTag, "cancel: $speechRecognizer")
        cancelTimeout()
        speechRecognizer?.cancel()
        onListeningEnd()
    }

    /**
     * The listener is detached before destroy so no callback reaches this object afterwards.
     */
    override fun release() {
        Log.v(VoiceRecognizerTag, "release: $speechRecognizer")
        cancelTimeout()
        speechRecognizer?.setRecognitionListener(null)
        speechRecognizer?.destroy()
        onListeningEnd()
    }

    private fun cancelTimeout() {
        timeoutJob?.let{
            if (it.isActive) it.cancel()
        }
    }

    /**
     * Passing true has no effect here.
     */
    override fun enable(enable: Boolean) {
        if(!enable) speechRecognizer?.cancel()
    }

    /**
     * Assigned before the init block runs, because Kotlin runs initializers in textual order.
     */
    private val recognitionListener = object : RecognitionListener{
        override fun onRmsChanged(v: Float) {}

        override fun onBufferReceived(bytes: ByteArray?) {}

        // A null or empty bundle is ignored and the listener hears nothing.
        override fun onPartialResults(bundle: Bundle?) {
            Log.d(VoiceRecognizerTag, "onPartialResults")
            cancelTimeout()
            val results = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!results.isNullOrEmpty()) {
                Log.d(VoiceRecognizerTag, "got partial results: ${results[0]}")
                speechListener?.onPartialResults(results[0])
            }
        }

        override fun onResults(bundle: Bundle?) {
            cancelTimeout()
            Log.d(VoiceRecognizerTag, "onResults: $bundle")
            val results = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // An empty result set is turned into a no-match error, so the listener gets
            // ERROR_NO_RESULTS instead of silence.
            if (results.isNullOrEmpty()) onError(SpeechRecognizer.ERROR_NO_MATCH)
            else {
                Log.d(VoiceRecognizerTag, "got results: ${results[0]}")
                speechListener?.onResults(results[0])
            }
        }

        override fun onReadyForSpeech(bundle: Bundle?) {
            cancelTimeout()
            Log.i(VoiceRecognizerTag, "onReadyForSpeech: ready for recoding, user can start talking")
            speechListener?.onPrepared()
        }

        override fun onEvent(i: Int, bundle: Bundle?) {Log.v(VoiceRecognizerTag, "onEvent")}

        // Start and end of speech map to onActive and onIdle; neither of them touches the
        // watchdog.
        override fun onBeginningOfSpeech() { speechListener?.onActive() }

        override fun onEndOfSpeech() {
            speechListener?.onIdle()
        }

        override fun onError(error: Int) {
            cancelTimeout()
            // Several platform codes collapse into one app code. For example, ERROR_SERVER and
            // ERROR_NETWORK_TIMEOUT both become ERROR_NETWORK.
            val errorMsg = when (error) {
                SpeechRecognizer.ERROR_AUDIO -> RecognitionErrorCodes.ERROR_RECORDING
                SpeechRecognizer.ERROR_CLIENT -> RecognitionErrorCodes.ERROR_RECORDING
                // A busy recognizer is also cancelled so that a later start() can take it.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> RecognitionErrorCodes.ERROR_RECOGNIZER_BUSY.also {
                    speechRecognizer?.cancel()
                }
                SpeechRecognizer.ERROR_NETWORK -> RecognitionErrorCodes.ERROR_NETWORK
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> RecognitionErrorCodes.ERROR_PERMISSIONS
                SpeechRecognizer.ERROR_NO_MATCH -> RecognitionErrorCodes.ERROR_NO_RESULTS
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> RecognitionErrorCodes.ERROR_NETWORK
                SpeechRecognizer.ERROR_SERVER -> RecognitionErrorCodes.ERROR_NETWORK
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> RecognitionErrorCodes.ERROR_NO_RESULTS
                else -> RecognitionErrorCodes.ERROR_GENERAL
            }
            speechListener?.onError(NRError(errorMsg, null, errorMsg, null))
        }
    }

    /**
     * Runs after isSupported and recognitionListener are set, since both are declared above it.
     */
    init{
        if(isSupported) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            speechRecognizer?.setRecognitionListener(recognitionListener)
        }
    }

    companion object {
        /**
         * Watchdog delay in milliseconds (6 seconds).
         */
        const val DelayTimeoutToError : Long  = 6000
    }
}
