/*
 * String codes for kinds of recognition failure: recording, permissions, network, no results, busy
 * recognizer, timeout, reading and a general case. Each value is its constant name prefixed with
 * VOICE_.
 */
package com.welrolix.accessibility.voice

object RecognitionErrorCodes {
        const val ERROR_RECORDING: String = "VOICE_ERROR_RECORDING"
        const val ERROR_PERMISSIONS: String = "VOICE_ERROR_PERMISSIONS"
        const val ERROR_NETWORK: String = "VOICE_ERROR_NETWORK"
        const val ERROR_NO_RESULTS: String = "VOICE_ERROR_NO_RESULTS"
        const val ERROR_RECOGNIZER_BUSY: String = "VOICE_ERROR_RECOGNIZER_BUSY"
        const val ERROR_GENERAL: String = "VOICE_ERROR_GENERAL"
        const val ERROR_TIMEOUT: String = "VOICE_ERROR_TIMEOUT"
        const val ERROR_READING: String = "VOICE_ERROR_READING"
}
