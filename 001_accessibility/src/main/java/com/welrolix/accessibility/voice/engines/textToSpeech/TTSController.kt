/*
 * Contract for a speech engine: listener, parser and active flag, with no-op default read, stop
 * and clear.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

interface TTSController: TTSConfigProvider {
    var serviceListener: TTSServiceListener?
    var parser: AsyncParser?
    var isActive: Boolean

    fun read(data: Any?) {}
    fun stop() {}
    fun clear() {}
    fun isSpeaking(): Boolean? {
        return false
    }
}
