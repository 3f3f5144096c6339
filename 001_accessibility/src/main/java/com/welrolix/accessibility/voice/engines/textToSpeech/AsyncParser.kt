/*
 * Parser whose result arrives through a callback; the synchronous parse returns a no-op callback
 * by default.
 */
package com.welrolix.accessibility.voice.engines.textToSpeech

import com.welrolix.sdkcore.model.Parser

interface AsyncParser: Parser<Any, (String?)->Unit> {
    override fun parse(data: Any, callback: (String?) -> Unit)

    override fun parse(data: Any): (String?) -> Unit {
        return {}
    }
}
