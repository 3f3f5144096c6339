/*
 * Declares a class that only keeps the Context it is given.
 */
package com.welrolix.accessibility.voice.engines

import android.content.Context

class DroidSpeechProvider(val context: Context)
