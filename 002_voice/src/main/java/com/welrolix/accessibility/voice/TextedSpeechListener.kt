/*
 * Engine readiness and error callbacks, both defaulting to no-op.
 */
package com.welrolix.accessibility.voice

import com.welrolix.sdkcore.utils.NRError

interface TextedSpeechListener {
    fun onTTSReady(textToSpeech: TextToSpeech) {}
    fun onTTSError(error: NRError) {}
}
