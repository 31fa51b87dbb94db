/*
 * Keeps a RecyclerView's adapter in step with the list, row layout and row handler that a layout
 * binds to it. setItems gets the old and new value of each of these. It supplies a vertical
 * LinearLayoutManager when the view has none, then builds or updates an
 * ObservableKeyedRecyclerViewAdapter to match.
 */
package org.amnezia.awg.databinding

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The adapters that the layouts' bindings call. */
object BindingAdapters {
    @JvmStatic
    fun <K, E : Keyed<out K>> setItems(
        view: RecyclerView,
        oldList: ObservableKeyedArrayList<K, E>?,
        oldLayoutId: Int,
        @Suppress("UNUSED_PARAMETER") oldRowConfigurationHandler: ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler<*, *>?,
        newList: ObservableKeyedArrayList<K, E>?,
        newLayoutId: Int,
        newRowConfigurationHandler: ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler<*, *>?,
    ) {
        // Only a missing layout manager is replaced, so one already set on the view is kept.
        if (view.layoutManager == null) view.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        @Suppress("UNCHECKED_CAST")
        var adapter = view.adapter as ObservableKeyedRecyclerViewAdapter<K, E>?
        // A new row layout needs a new adapter; otherwise the adapter takes the new list and handler.
        if (adapter == null || oldLayoutId != newLayoutId) {
            adapter = ObservableKeyedRecyclerViewAdapter(view.context, newLayoutId, newList)
            view.adapter = adapter
        } else if (oldList !== newList) {
            adapter.setList(newList)
        }
        // The handler is set on every call, including right after a new adapter is built, because
        // the constructor takes none.
        adapter.setRowConfigurationHandler(newRowConfigurationHandler)
        // Redraws every row even when only the handler changed, so rows already on screen run the
        // new handler.
        adapter.notifyDataSetChanged()
    }
}
