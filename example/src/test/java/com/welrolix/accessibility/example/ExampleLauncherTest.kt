package com.welrolix.accessibility.example

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs the example with Robolectric as the phone: it hears a phrase, shows it and reads it back. */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncherTest {

    @Test
    fun run() {
        val phone = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        phone.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val engine = ComponentName("org.example.tts", "org.example.tts.Engine")
        phone.addServiceIfNotPresent(engine)
        phone.addIntentFilterForService(engine, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val root = controller.get().findViewById<ViewGroup>(R.id.root)!!
        root.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(null)
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("turn on the lights"))
        })

        val shown = (root.getChildAt(0) as TextView).text.toString()
        println("Shown on screen: $shown")
        println("Spoken aloud: ${tts.lastSpokenText}")
        assertEquals(shown, tts.lastSpokenText)
        controller.destroy()
    }
}
