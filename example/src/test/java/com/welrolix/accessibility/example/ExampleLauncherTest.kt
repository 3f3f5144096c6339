/*
 * The microphone and a TTS service are set up before the activity is built, since its onCreate
 * creates the speecher and reader. connectTts then readies the reader's TextToSpeech, the latest
 * instance. A click and two recognizer callbacks deliver a phrase, and the text in the heard view
 * must equal the text spoken.
 */
package com.welrolix.accessibility.example

import android.view.View
import android.widget.TextView
import com.welrolix.accessibility.connectTts
import com.welrolix.accessibility.idle
import com.welrolix.accessibility.installTtsEngine
import com.welrolix.accessibility.microphone
import com.welrolix.accessibility.recognizer
import com.welrolix.accessibility.results
import com.welrolix.accessibility.tts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs the example with Robolectric as the phone: it hears a phrase, shows it and reads it back. */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncherTest {

    @Test
    fun run() {
        microphone()
        installTtsEngine()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        connectTts()
        controller.get().findViewById<View>(R.id.speecher)!!.performClick()
        idle()
        recognizer().triggerOnReadyForSpeech(null)
        recognizer().triggerOnResults(results("turn on the lights"))

        val shown = controller.get().findViewById<TextView>(R.id.heard)!!.text.toString()
        println("Shown on screen: $shown")
        println("Spoken aloud: ${tts().lastSpokenText}")
        assertEquals(shown, tts().lastSpokenText)
        // destroy runs onDestroy, releasing the speecher and clearing the reader.
        controller.destroy()
    }
}
