/*
 * Tests the voice package's own TextToSpeech wrapper, which the unqualified name resolves to here
 * because only the platform's ERROR constant is imported. It checks that speak is dropped before
 * the engine connects. On connect, the chosen language reaches the platform engine, and onTTSReady
 * carries the speaker itself. Both a failed init and a missing engine report
 * TEXT_TO_VOICE_NOT_AVAILABLE.
 */
package com.welrolix.accessibility.voice

import android.speech.tts.TextToSpeech.ERROR
import com.welrolix.accessibility.ShadowTtsLanguages
import com.welrolix.accessibility.connectTts
import com.welrolix.accessibility.installTtsEngine
import com.welrolix.accessibility.recorder
import com.welrolix.accessibility.tts
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTtsLanguages::class])
class TextToSpeechTest {

    private val calls = mutableListOf<String>()

    private fun speaker() = TextToSpeech(RuntimeEnvironment.getApplication()).setListener(recorder<TextedSpeechListener>(calls))

    @Test
    fun speaksInItsLanguageOnceReady() {
        installTtsEngine()
        val speaker = speaker().language(Locale.FRENCH)
        speaker.speak("too early")
        assertNull(tts().lastSpokenText)
        connectTts()
        assertEquals(Locale.FRENCH, tts().currentLanguage)
        assertEquals(listOf("onTTSReady:$speaker"), calls)
        speaker.speak("bonjour")
        assertEquals("bonjour", tts().lastSpokenText)
    }

    @Test
    fun initFailureAndAMissingEngineAreReported() {
        speaker()
        connectTts(ERROR)
        // No engine is installed for this speaker, so together with the failed first init two
        // identical error lines are expected.
        val speaker = speaker()
        connectTts()
        speaker.setListener(recorder<TextedSpeechListener>(calls))
        val error = "onTTSError:${VoiceRecognizerSpace.TEXT_TO_VOICE_NOT_AVAILABLE}"
        assertEquals(listOf(error, error), calls)
    }
}
