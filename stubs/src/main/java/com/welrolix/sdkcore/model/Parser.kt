// Stand-in for the maker's sdkcore library, which no registry serves: the parser interface.
package com.welrolix.sdkcore.model

interface Parser<T, R> {
    fun parse(data: T, callback: R)
    fun parse(data: T): R
}
