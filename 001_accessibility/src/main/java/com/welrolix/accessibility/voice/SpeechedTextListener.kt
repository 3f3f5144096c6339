/*
 * Callbacks for recognition lifecycle, text results and errors. Each has an empty default, so a
 * listener overrides only the events it needs.
 */
package com.welrolix.accessibility.voice

import com.welrolix.sdkcore.utils.NRError

interface SpeechedTextListener {

    fun onReady() {}
    fun onStart(){}
    fun onPrepared(){}
    fun onActive() {}
    fun onIdle() {}
    fun onResults(text: String) {}
    fun onPartialResults(text: String) {}
    fun onError(error: NRError) {}
    fun onStop() {}
    fun onCancel() {}
}
