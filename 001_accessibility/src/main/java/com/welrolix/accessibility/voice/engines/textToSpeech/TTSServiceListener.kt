/*
 * Callbacks for engine readiness, errors and utterance start and end, all defaulting to no-ops.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import com.welrolix.sdkcore.utils.NRError

interface TTSServiceListener {

    fun onReady() {}

    fun onError(error: NRError) {}

    fun onStart() {}

    fun onEnd(hasFinished: Boolean) {}
}
