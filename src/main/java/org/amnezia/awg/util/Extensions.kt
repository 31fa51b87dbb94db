package org.amnezia.awg.util

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

/** The coroutine scope of the activity that shows this preference. */
val Preference.lifecycleScope
    get() = generateSequence<Context>(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<LifecycleOwner>().first().lifecycleScope
