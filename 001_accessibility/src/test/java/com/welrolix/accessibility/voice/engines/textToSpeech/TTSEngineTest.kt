/*
 * Checks TTSEngine against Robolectric's shadow TextToSpeech, with ShadowTtsLanguages supplying
 * the engine's languages. Each engine gets a recorder listener and a parser that prefixes "Say ",
 * so the spoken text shows the parser ran. connectTts acts on the latest TextToSpeech instance, so
 * it follows the creation of the engine it readies, and installTtsEngine precedes any engine
 * expected to become ready.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import android.speech.tts.TextToSpeech
import com.welrolix.accessibility.ShadowTtsLanguages
import com.welrolix.accessibility.connectTts
import com.welrolix.accessibility.idle
import com.welrolix.accessibility.installTtsEngine
import com.welrolix.accessibility.recorder
import com.welrolix.accessibility.tts
import com.welrolix.accessibility.voice.RecognitionErrorCodes
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTtsLanguages::class])
class TTSEngineTest {

    private val calls = mutableListOf<String>()

    private fun engine() = TTSEngine(RuntimeEnvironment.getApplication()).setListener(recorder<TTSServiceListener>(calls)).apply {
        parser = object : AsyncParser {
            override fun parse(data: Any, callback: (String?) -> Unit) = callback("Say $data")
        }
    }

    @Test
    fun readsWhatTheParserMakesOnceReady() {
        installTtsEngine()
        val engine = engine()
        connectTts()
        engine.isActive = true
        engine.volume = 0.5f
        engine.read("hello")
        // The parser turns "hello" into "Say hello", which is queued with QUEUE_FLUSH and the 0.5
        // volume as a float parameter.
        assertEquals("Say hello", tts().lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().queueMode)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        idle()
        assertEquals(listOf("onReady", "onStart", "onEnd:true"), calls)
        // Once the utterance ends, isActive is false again, so each read needs it set anew; onStop
        // with interrupted true then reports onEnd:false.
        assertEquals(false, engine.isActive)
        tts().utteranceProgressListener.onStop(TTSEngine.MESSEGE_ID, true)
        assertEquals("onEnd:false", calls.last())

        engine.speechRate = 1.5f
        engine.pitch = 0.8f
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        engine.language = Locale.FRENCH
        val params = ReflectionHelpers.getField<android.os.Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        // Rate and pitch are expected as hundredths in the platform's private mParams: speechRate
        // 1.5 gives 150 and pitch 0.8 gives 80.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals(Locale.FRENCH, tts().currentLanguage)
        assertEquals(Locale.FRENCH, engine.language)

        assertEquals(false, engine.isSpeaking())
        engine.stop()
        assertEquals(true, tts().isStopped)
        engine.clear()
        assertEquals(true, tts().isShutdown)
        // Once clear has shut the engine down, isSpeaking returns null rather than a Boolean.
        assertNull(engine.isSpeaking())
    }

    @Test
    fun engineFailuresAreReported() {
        // This first engine has no installed service and its init reports ERROR, giving the
        // TEXT_TO_VOICE_NOT_AVAILABLE line. The second engine shares calls, so its onReady and the
        // utterance's ERROR_READING follow.
        engine()
        connectTts(TextToSpeech.ERROR)
        installTtsEngine()
        val engine = engine()
        connectTts()
        engine.isActive = true
        engine.read("hello")
        tts().utteranceProgressListener.onError(TTSEngine.MESSEGE_ID)
        assertEquals(listOf("onError:${VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE}", "onReady",
            "onError:${RecognitionErrorCodes.ERROR_READING}"), calls)
    }

    @Test
    fun withNoEngineInstalledSetListenerReportsIt() {
        val engine = engine()
        connectTts()
        engine.setListener(recorder<TTSServiceListener>(calls))
        // Across the setListener inside engine(), the connect and this second setListener, only
        // one error line is expected.
        assertEquals(listOf("onError:${VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE}"), calls)
    }

    @Test
    fun readsBeforeReadyWhileInactiveOrOfNullAreDropped() {
        installTtsEngine()
        val engine = engine()
        engine.isActive = true
        engine.read("early")
        connectTts()
        engine.read(null)
        engine.isActive = false
        engine.read("inactive")
        // The read before connectTts, the null read and the read with isActive false are all
        // expected to speak nothing.
        assertNull(tts().lastSpokenText)
    }
}
