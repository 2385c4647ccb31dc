// Stand-in, written for this app from its callers: a drop-down field (the library the app was
// written against is served by no registry reachable here). It is an AutoCompleteTextView that is
// not typed into and shows its whole list when tapped.
package com.weiwangcn.betterspinner.library

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

class BetterSpinner(context: Context, attrs: AttributeSet?) : AutoCompleteTextView(context, attrs) {

    constructor(context: Context) : this(context, null)

    init {
        keyListener = null
    }

    override fun enoughToFilter(): Boolean = true

    override fun performClick(): Boolean {
        if (isEnabled) {
            performFiltering("", 0)
            showDropDown()
        }
        return super.performClick()
    }
}
