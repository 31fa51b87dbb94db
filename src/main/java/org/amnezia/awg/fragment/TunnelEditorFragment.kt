/*
 * Builds an editing form in code, one EditText per interface attribute, kept in insertion order in
 * fields. The fields are filled from the stored config in the lifecycle scope. Save parses the
 * text into a new Interface and stores a new Config through setConfigAsync. NUMBERS ties each
 * numeric attribute to its parser and builder setter, and its key order must match the values list
 * read when the form is filled. A parse failure marks the field whose attribute it names.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.activity.BaseActivity
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config
import org.amnezia.awg.config.InetNetwork
import org.amnezia.awg.config.Interface
import org.amnezia.awg.config.Key
import org.amnezia.awg.config.KeyPair
import org.amnezia.awg.util.ErrorMessages

/** Edits the selected tunnel's interface settings; its peers and application lists carry over. */
class TunnelEditorFragment : Fragment() {
    /**
     * Keyed by attribute name, which is also the hint and the name a BadConfigException reports,
     * so save can find the field that failed.
     */
    private val fields = LinkedHashMap<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val background = TypedValue().also { context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        // The three text fields come first, then the number fields in NUMBERS order.
        for (attribute in listOf("PrivateKey", "Address", "DNS") + NUMBERS.keys) {
            fields[attribute] = EditText(context).apply {
                hint = attribute
                // Number fields use a digits-only input type without sign or decimal point.
                if (attribute in NUMBERS) inputType = InputType.TYPE_CLASS_NUMBER
                form.addView(this)
            }
        }
        lifecycleScope.launch {
            // A missing activity, tunnel or config leaves the form empty.
            val iface = (activity as? BaseActivity)?.selectedTunnel?.getConfigAsync()?.getInterface() ?: return@launch
            // Shown as Base64, the form Key.fromBase64 parses back on save.
            fields["PrivateKey"]!!.setText(iface.getKeyPair().privateKey.toBase64())
            fields["Address"]!!.setText(iface.getAddresses().joinToString(", "))
            // DNS servers come first, then search domains, in one comma-separated list that
            // parseDns reads back on save.
            fields["DNS"]!!.setText((iface.getDnsServers().map { it.hostAddress } + iface.getDnsSearchDomains()).joinToString(", "))
            // Paired with NUMBERS.keys by position, so this order must match theirs; for example,
            // the third value fills the third key, Jc.
            val values = listOf(
                iface.getListenPort(), iface.getMtu(), iface.getJunkPacketCount(), iface.getJunkPacketMinSize(),
                iface.getJunkPacketMaxSize(), iface.getInitPacketJunkSize(), iface.getResponsePacketJunkSize(),
                iface.getInitPacketMagicHeader(), iface.getResponsePacketMagicHeader(),
                iface.getUnderloadPacketMagicHeader(), iface.getTransportPacketMagicHeader(),
            )
            // ifPresent leaves the field empty when a value is unset; save skips empty fields, so
            // an unset value stays unset.
            for ((attribute, value) in NUMBERS.keys.zip(values)) value.ifPresent { fields[attribute]!!.setText(it.toString()) }
        }
        return ScrollView(context).apply { setBackgroundColor(background.data); isClickable = true; addView(form) }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_action_save)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items return false so the activity or other fragments can handle them.
        if (item.itemId != R.id.menu_action_save) return false
        // Saving suspends, so it runs in the lifecycle scope and the menu handler returns at once.
        lifecycleScope.launch { save() }
        return true
    }

    private suspend fun save() {
        val tunnel = (activity as? BaseActivity)?.selectedTunnel ?: return
        val config = tunnel.getConfigAsync()
        // Trimmed once here, so surrounding spaces never reach a parser; the map has the same keys
        // as fields, which makes the non-null assertions below hold.
        val text = fields.mapValues { it.value.text.toString().trim() }
        try {
            val builder = Interface.Builder()
                .setKeyPair(KeyPair(Key.fromBase64("PrivateKey", text["PrivateKey"]!!)))
                .addAddresses(Interface.splitList(text["Address"]!!).map { InetNetwork.parse("Address", it) })
                .parseDns(Interface.splitList(text["DNS"]!!))
                .excludeApplications(config.getInterface().getExcludedApplications())
                .includeApplications(config.getInterface().getIncludedApplications())
            // Empty number fields are not set; an empty MTU, for example, leaves the builder's MTU
            // unset instead of failing to parse.
            for ((attribute, set) in NUMBERS) text[attribute]!!.takeIf { it.isNotEmpty() }?.let { set(builder, attribute, it) }
            // Peers are copied unchanged from the config read at the start of save.
            tunnel.setConfigAsync(Config.Builder().setInterface(builder.build()).addPeers(config.getPeers()).build())
            Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.config_saved, tunnel.name), Snackbar.LENGTH_LONG).show()
            // Reached only when setConfigAsync returned without throwing; the editor then closes.
            parentFragmentManager.popBackStack()
        } catch (e: BadConfigException) {
            // An attribute that has no field here only shows up in the snackbar.
            fields[e.attribute]?.error = e.message
            Snackbar.make(requireView(), e.message!!, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any other failure, including from setConfigAsync, keeps the editor open with the
            // tunnel name and the error text.
            Snackbar.make(requireView(), getString(R.string.config_save_error, tunnel.name, ErrorMessages[e]), Snackbar.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Both helpers pass the attribute along so a parse failure names the field to mark in
         * save.
         */
        private fun int(attribute: String, value: String) = Interface.parseInt(attribute, value)
        private fun header(attribute: String, value: String) = Interface.parseHeader(attribute, value)

        // Each number field and how its value reaches the builder.
        private val NUMBERS = linkedMapOf<String, (Interface.Builder, String, String) -> Unit>(
            "ListenPort" to { b, a, v -> SetListenPort(b)(int(a, v)) },
            "MTU" to { b, a, v -> SetMtu(b)(int(a, v)) },
            "Jc" to { b, a, v -> SetJunkPacketCount(b)(int(a, v)) },
            "Jmin" to { b, a, v -> SetJunkPacketMinSize(b)(int(a, v)) },
            "Jmax" to { b, a, v -> b.setJunkPacketMaxSize(int(a, v)) },
            "S1" to { b, a, v -> b.setInitPacketJunkSize(int(a, v)) },
            "S2" to { b, a, v -> b.setResponsePacketJunkSize(int(a, v)) },
            "H1" to { b, a, v -> b.setInitPacketMagicHeader(header(a, v)) },
            "H2" to { b, a, v -> b.setResponsePacketMagicHeader(header(a, v)) },
            "H3" to { b, a, v -> SetUnderloadPacketMagicHeader(b)(header(a, v)) },
            "H4" to { b, a, v -> SetTransportPacketMagicHeader(b)(header(a, v)) },
        )
    }
}
