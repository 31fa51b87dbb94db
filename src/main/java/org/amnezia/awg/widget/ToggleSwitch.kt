/*
 * Makes a switch that never flips itself. toggle is overridden without calling super, so a tap
 * reports the opposite of the current state to the listener and leaves isChecked alone; with no
 * listener a tap does nothing.
 */
package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A switch whose user toggle is reported, not applied: what it shows is set by its binding alone.
 */
class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchMaterial(context, attrs) {
    private var listener: OnBeforeCheckedChangeListener? = null

    fun setOnBeforeCheckedChangeListener(listener: OnBeforeCheckedChangeListener?) {
        this.listener = listener
    }

    override fun toggle() {
        listener?.onBeforeCheckedChanged(this, !isChecked)
    }

    fun interface OnBeforeCheckedChangeListener {
        fun onBeforeCheckedChanged(toggleSwitch: ToggleSwitch, checked: Boolean)
    }
}
