/*
 * Builds a VoiceRecognition through create's configuration block, binding a Button as the action
 * view and a TextView as the output. It checks that the default speechAdminister is a
 * SpeechToText. A click starts listening, and a final result reaches the output with no readiness
 * callback first. Release destroys the shadow recognizer and leaves speechAdminister null.
 */
package com.welrolix.accessibility.voice

import android.widget.Button
import android.widget.TextView
import com.welrolix.accessibility.idle
import com.welrolix.accessibility.microphone
import com.welrolix.accessibility.recognizer
import com.welrolix.accessibility.results
import com.welrolix.accessibility.voice.engines.SpeechToText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceRecognitionTest {

    @Test
    fun theActionViewStartsTheDefaultProviderWhoseResultsFillTheOutputView() {
        microphone()
        val context = RuntimeEnvironment.getApplication()
        val button = Button(context)
        val output = TextView(context)
        val recognition = VoiceRecognition.create(context) {
            bindActionView { button }
            bindOutputView { output }
        }
        assertTrue(recognition.speechAdminister is SpeechToText)
        button.performClick()
        idle()
        recognizer().triggerOnResults(results("hello"))
        assertEquals("hello", output.text.toString())

        recognition.release()
        assertEquals(true, recognizer().isDestroyed)
        assertNull(recognition.speechAdminister)
    }
}
