/*
 * Nullable speech settings that an engine implementation may apply when assigned.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import java.util.Locale

interface TTSConfigProvider {
    var speechRate: Float?
    var language: Locale?
    var pitch: Float?
    var volume: Float?
}
