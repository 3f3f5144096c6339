/*
 * Contract for a speech engine. Its methods do nothing by default, so an implementer overrides
 * only what it needs, and start uses the default locale unless given one.
 */
package com.welrolix.accessibility.voice

import java.util.Locale

interface SpeechRecognitionProvider {
    fun registerListener(speechedTextListener: SpeechedTextListener = object : SpeechedTextListener {}) {}
    fun enable(enable: Boolean) {}
    fun start(language: Locale = Locale.getDefault() ) {}
    fun stop() {}
    fun cancel() {}
    fun release() {}
    var speechCompleteSilenceTimeout: Int?
    var partialResultsEnabled: Boolean
}
