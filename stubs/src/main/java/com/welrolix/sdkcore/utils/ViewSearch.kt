// Stand-in for the maker's sdkcore library, which no registry serves: view lookup by id.
package com.welrolix.sdkcore.utils

import android.view.View
import android.view.ViewGroup

/** The view with [id] in this group's tree, else in each enclosing group up to the root, else null. */
fun ViewGroup.searchForView(id: Int): View? = findViewById(id) ?: (parent as? ViewGroup)?.searchForView(id)
