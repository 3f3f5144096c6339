/*
 * Exercises SpeechToText against Robolectric's shadow SpeechRecognizer, with a recorder listener
 * writing each callback into calls. The tests cover the extras that start puts on the recognizer
 * intent, which hypothesis is passed on, how platform error codes fold into RecognitionErrorCodes,
 * the readiness timeout, the three ways of ending and the missing-microphone report. microphone()
 * comes before construction because registration alone reports a missing microphone.
 */
package com.welrolix.accessibility.voice.engines

import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import com.welrolix.accessibility.idle
import com.welrolix.accessibility.microphone
import com.welrolix.accessibility.recognizer
import com.welrolix.accessibility.recorder
import com.welrolix.accessibility.results
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeechToTextTest {

    private val calls = mutableListOf<String>()

    /**
     * Each test gets a fresh SpeechToText whose listener is registered at once, so a
     * registration-time error is recorded before anything else.
     */
    private fun speechToText() = SpeechToText(RuntimeEnvironment.getApplication()).apply {
        registerListener(recorder<SpeechedTextListener>(calls))
    }

    @Test
    fun startSendsTheRecognizerIntentAndPassesTheFirstHypothesisOn() {
        microphone()
        val speech = speechToText().apply { partialResultsEnabled = true; speechCompleteSilenceTimeout = 1500 }
        speech.start(Locale.FRENCH)
        idle()
        val intent = recognizer().lastRecognizerIntent
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertEquals(true, intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
        // Locale.FRENCH gives the tag "fr"; the click further down passes no locale and is
        // expected to send Locale.getDefault()'s tag instead.
        assertEquals("fr", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(1500, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
        recognizer().triggerOnReadyForSpeech(null)
        // Of several hypotheses only the first is expected to reach the listener: "hel" of the
        // partials and "hello" of the finals.
        recognizer().triggerOnPartialResults(results("hel", "hell"))
        recognizer().triggerOnResults(results("hello", "yellow"))
        assertEquals(listOf("onStart", "onPrepared", "onPartialResults:hel", "onResults:hello"), calls)

        val button = View(RuntimeEnvironment.getApplication())
        speech.bindActionView(button)
        button.performClick()
        idle()
        assertEquals(Locale.getDefault().toLanguageTag(), recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        speech.release()
    }

    @Test
    fun emptyResultsAndPlatformErrorsMapToVoiceCodes() {
        microphone()
        val speech = speechToText()
        speech.start()
        idle()
        // Empty final results are triggered here, but the loop clears calls before each error, so
        // no line from them is checked.
        recognizer().triggerOnResults(results())
        // Several platform codes collapse into one voice code; for example, ERROR_NETWORK,
        // ERROR_NETWORK_TIMEOUT and ERROR_SERVER all become ERROR_NETWORK. Each error must produce
        // exactly one onError line and no onStop.
        mapOf(
            SpeechRecognizer.ERROR_AUDIO to RecognitionErrorCodes.ERROR_RECORDING,
            SpeechRecognizer.ERROR_CLIENT to RecognitionErrorCodes.ERROR_RECORDING,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY to RecognitionErrorCodes.ERROR_RECOGNIZER_BUSY,
            SpeechRecognizer.ERROR_NETWORK to RecognitionErrorCodes.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT to RecognitionErrorCodes.ERROR_NETWORK,
            SpeechRecognizer.ERROR_SERVER to RecognitionErrorCodes.ERROR_NETWORK,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to RecognitionErrorCodes.ERROR_PERMISSIONS,
            SpeechRecognizer.ERROR_NO_MATCH to RecognitionErrorCodes.ERROR_NO_RESULTS,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to RecognitionErrorCodes.ERROR_NO_RESULTS,
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS to RecognitionErrorCodes.ERROR_GENERAL,
        ).forEach { (platform, code) ->
            calls.clear()
            recognizer().triggerOnError(platform)
            assertEquals(listOf("onError:$code"), calls)
        }
        speech.release()
    }

    @Test
    fun noReadinessWithinSixSecondsTimesOut() {
        microphone()
        val speech = speechToText()
        speech.start()
        // No onReadyForSpeech is ever triggered; the thread sleeps in real time 500 ms past
        // DelayTimeoutToError, then idles the main looper before checking for ERROR_TIMEOUT
        // followed by onStop.
        Thread.sleep(SpeechToText.DelayTimeoutToError + 500)
        idle()
        assertEquals(listOf("onStart", "onError:${RecognitionErrorCodes.ERROR_TIMEOUT}", "onStop"), calls)
        speech.release()
    }

    @Test
    fun stopCancelAndReleaseEndListening() {
        microphone()
        val speech = speechToText()
        speech.start()
        speech.stop()
        speech.cancel()
        speech.release()
        // stop, cancel and release each give one onStop, and release also destroys the recognizer.
        assertEquals(listOf("onStart", "onStop", "onStop", "onStop"), calls)
        assertEquals(true, recognizer().isDestroyed)
    }

    @Test
    fun aDeviceWithoutMicrophoneIsToldOnRegistration() {
        microphone(false)
        speechToText()
        assertEquals(listOf("onError:${VoiceRecognizerSpace.VOICE_RECOGNITION_NOT_AVAILABLE}"), calls)
    }
}
