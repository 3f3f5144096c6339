/*
 * recognizer(), tts() and connectTts() always act on the most recently created SpeechRecognizer or
 * TextToSpeech, so a test creates the object under test before calling them. The other helpers
 * change package manager state or run the main looper, and they take effect for objects created or
 * checked afterwards.
 */
package com.welrolix.accessibility

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.welrolix.sdkcore.utils.NRError
import java.lang.reflect.Proxy
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Robolectric as the phone: microphone, recognizer and TTS engine, as the tests use them. */

/** A listener of [type] that writes each callback into [calls], as "name" or "name:arg" with an error's code. */
inline fun <reified T> recorder(calls: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        calls += (listOf(method.name) + (args ?: arrayOf()).map { (it as? NRError)?.code ?: it }).joinToString(":")
        // Every call returns null after recording. args is null for a method without parameters,
        // leaving just its name, as in "onStart", while an NRError argument is written as its
        // code, as in "onError:" plus the code.
        null
    } as T

fun microphone(present: Boolean = true) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .setSystemFeature(PackageManager.FEATURE_MICROPHONE, present)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

fun results(vararg texts: String) = Bundle().apply {
    // With no texts the list is empty, which the tests use for empty final results.
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
}

fun installTtsEngine() {
    val engine = ComponentName("org.example.tts", "org.example.tts.Engine")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
        addServiceIfNotPresent(engine)
        // An engine is found through this TTS service filter with the DEFAULT category; tests that
        // skip this call expect TEXT_TO_VOICE_NOT_AVAILABLE.
        addIntentFilterForService(engine, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }
}

fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

/**
 * Calls the init listener the TextToSpeech was given, as a bound engine would, with SUCCESS unless
 * another status is passed.
 */
fun connectTts(status: Int = TextToSpeech.SUCCESS) = tts().onInitListener.onInit(status)

/** The engine's languages, which Robolectric's unbound TextToSpeech leaves null. */
@Implements(TextToSpeech::class)
class ShadowTtsLanguages : ShadowTextToSpeech() {
    @Implementation
    fun getAvailableLanguages(): Set<Locale> = setOf(Locale.US, Locale.FRENCH)
}
