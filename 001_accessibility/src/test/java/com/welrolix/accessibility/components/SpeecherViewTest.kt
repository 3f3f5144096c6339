/*
 * Drives a SpeecherView built from an attribute set through one recognition round on Robolectric's
 * shadow recognizer. The test clicks the view, then feeds readiness, a partial result and a final
 * result. It checks that both results land in the TextView the attributes name and that every step
 * reaches the registered listener in order. Release is expected to destroy the recognizer and
 * disable the view.
 */
package com.welrolix.accessibility.components

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.welrolix.accessibility.R
import com.welrolix.accessibility.idle
import com.welrolix.accessibility.microphone
import com.welrolix.accessibility.recognizer
import com.welrolix.accessibility.recorder
import com.welrolix.accessibility.results
import com.welrolix.accessibility.voice.SpeechedTextListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeecherViewTest {

    @Test
    fun findsItsTextViewAndWritesWhatItHears() {
        microphone()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The textView attribute names @android:id/text1, the id given to output, which sits
        // beside the speecher in the LinearLayout rather than inside it.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.textView, "@android:id/text1")
            .addAttribute(android.R.attr.id, "@android:id/button1").build()
        val output = TextView(activity).apply { id = android.R.id.text1 }
        val speecher = SpeecherView(activity, attributes)
        activity.setContentView(LinearLayout(activity).apply { addView(output); addView(speecher) })
        assertSame(speecher, activity.findViewById(android.R.id.button1))
        val calls = mutableListOf<String>()
        speecher.registerListener(recorder<SpeechedTextListener>(calls))

        speecher.performClick()
        idle()
        recognizer().triggerOnReadyForSpeech(null)
        recognizer().triggerOnPartialResults(results("hel"))
        assertEquals("hel", output.text.toString())
        recognizer().triggerOnResults(results("hello"))
        assertEquals("hello", output.text.toString())
        speecher.stop()
        speecher.cancelSpeech()
        // stop adds one onStop, and cancelSpeech is expected to add a second onStop followed by
        // onCancel.
        assertEquals(listOf("onStart", "onPrepared", "onPartialResults:hel", "onResults:hello", "onStop", "onStop",
            "onCancel"), calls)

        speecher.release()
        assertEquals(true, recognizer().isDestroyed)
        assertEquals(false, speecher.isEnabled)
    }
}
