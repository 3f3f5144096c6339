/*
 * Shared constants: two status strings, a permission request code and a tag string.
 */
package com.welrolix.accessibility.voice

object VoiceRecognizerSpace {

    const val VOICE_RECOGNITION_NOT_AVAILABLE = "VOICE_RECOGNITION_NOT_AVAILABLE"
    const val TEXT_TO_VOICE_NOT_AVAILABLE = "TEXT_TO_VOICE_NOT_AVAILABLE"
    const val AUDIO_RECORD_PERMISSION_CODE = 309
    const val VoiceRecognizerTag = "VoiceRecognition"

}
