/*
 * Builds a scrollable, selectable text pane in code that shows the selected tunnel's name and its
 * wg-quick text, with every line starting PrivateKey removed. The config loads in the lifecycle
 * scope after the view is returned, so the pane is empty at first. The options menu shows the edit
 * action while this fragment is present.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.activity.BaseActivity

/** The selected tunnel's name and settings, without its private key. */
class TunnelDetailFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // resolveRefs true makes data hold the color value itself, which becomes the pane's
        // background.
        val background = TypedValue().also { context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        val text = TextView(context).apply { setPadding(48, 48, 48, 48); setTextIsSelectable(true) }
        lifecycleScope.launch {
            // With no BaseActivity or no selected tunnel, the text stays empty.
            val tunnel = (activity as? BaseActivity)?.selectedTunnel ?: return@launch
            val settings = tunnel.getConfigAsync().toWgQuickString().lines()
                .filterNot { it.startsWith("PrivateKey") }.joinToString("\n")
            text.text = "${tunnel.name}\n\n$settings"
        }
        // The pane covers the list it is added over.
        return ScrollView(context).apply { setBackgroundColor(background.data); isClickable = true; addView(text) }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // findItem returns null when the menu has no edit item, and then nothing changes.
        menu.findItem(R.id.menu_action_edit)?.isVisible = true
    }
}
