/*
 * onCreate asks for RECORD_AUDIO and builds the reader with an error-logging listener and a
 * pass-through parser. It then registers a results listener on the speecher that feeds the reader;
 * onDestroy lets both go.
 */
package com.welrolix.accessibility.example

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.welrolix.accessibility.components.SpeecherView
import com.welrolix.accessibility.voice.SpeechedTextListener
import com.welrolix.accessibility.voice.VoiceRecognizerSpace
import com.welrolix.accessibility.voice.engines.textToSpeech.AsyncParser
import com.welrolix.accessibility.voice.engines.textToSpeech.TTSEngine
import com.welrolix.accessibility.voice.engines.textToSpeech.TTSServiceListener
import com.welrolix.sdkcore.utils.NRError

/** Shows what the SpeecherView hears and reads each final result back aloud. */
class MainActivity : Activity() {

    private lateinit var speecher: SpeecherView
    private lateinit var reader: TTSEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), VoiceRecognizerSpace.AUDIO_RECORD_PERMISSION_CODE)

        reader = TTSEngine(this).setListener(object : TTSServiceListener {
            override fun onError(error: NRError) { Log.w("Example", "${error.code}: ${error.message}") }
        })
        reader.parser = object : AsyncParser {
            // The parser hands back data.toString() at once, so what is read is exactly the
            // recognized text.
            override fun parse(data: Any, callback: (String?) -> Unit) = callback(data.toString())
        }

        speecher = findViewById<SpeecherView>(R.id.speecher)!!
        // Only onResults is overridden; the listener's other callbacks keep their interface
        // defaults.
        speecher.registerListener(object : SpeechedTextListener {
            override fun onResults(text: String) {
                // isActive is set before every read because the engine drops reads while inactive
                // and clears the flag after each utterance.
                reader.isActive = true
                reader.read(text)
            }
        })
    }

    override fun onDestroy() {
        // The recognizer is released and the speech engine cleared before the activity itself is
        // destroyed.
        speecher.release()
        reader.clear()
        super.onDestroy()
    }
}
