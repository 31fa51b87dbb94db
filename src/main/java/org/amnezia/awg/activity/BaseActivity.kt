/*
 * Keeps the selected tunnel and lets the subclass veto each change. Setting the same tunnel again
 * does nothing, and a new one is stored only when the hook returns true.
 */
package org.amnezia.awg.activity

import androidx.appcompat.app.AppCompatActivity
import org.amnezia.awg.model.ObservableTunnel

/** An activity with a selected tunnel that its fragments read and set. */
abstract class BaseActivity : AppCompatActivity() {
    var selectedTunnel: ObservableTunnel? = null
        set(value) {
            val oldTunnel = field
            if (oldTunnel == value) return
            // The subclass may refuse the change, and then the old selection stays.
            if (onSelectedTunnelChanged(oldTunnel, value)) field = value
        }

    protected abstract fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?): Boolean
}
