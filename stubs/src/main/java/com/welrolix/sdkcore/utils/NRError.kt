// Stand-in for the maker's sdkcore library, which no registry serves: the error that the callbacks carry.
package com.welrolix.sdkcore.utils

/** An error with its code and message; reason and cause are optional details. */
class NRError(val code: String, val message: String?, val reason: String? = null, val cause: Throwable? = null)
