package me.brirenor.app.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/**
 * ComponentActivity is itself a ContextWrapper, so its branch must come first or the walk would
 * step past the activity.
 */
private tailrec fun Context.unwrapToComponentActivity(): ComponentActivity? =
    when (this) {
        is ComponentActivity -> this
        is ContextWrapper -> baseContext.unwrapToComponentActivity()
        else -> null
    }

/** Walks the [ContextWrapper] chain to the hosting [ComponentActivity], or returns null if there is none. */
fun Context.findComponentActivity(): ComponentActivity? = unwrapToComponentActivity()
