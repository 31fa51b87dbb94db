/*
 * Adapts an ObservableKeyedArrayList to a RecyclerView. Every row inflates the same data-binding
 * layout and receives the list, the element's key and the element itself as binding variables. A
 * change callback registered on the current list answers every kind of change with a full
 * notifyDataSetChanged. setList moves that callback from the old list to the new one. An optional
 * row handler runs after each row's binding has been applied.
 */
package org.amnezia.awg.databinding

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableList
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import org.amnezia.awg.BR

/** Shows a keyed list in a RecyclerView, one bound row layout per element, following its changes. */
class ObservableKeyedRecyclerViewAdapter<K, E : Keyed<out K>> internal constructor(
    context: Context,
    private val layoutId: Int,
    list: ObservableKeyedArrayList<K, E>?,
) : RecyclerView.Adapter<ObservableKeyedRecyclerViewAdapter.ViewHolder>() {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Every change, even to one item, redraws all rows; the start, count and position arguments
     * are not used.
     */
    private val callback = object : ObservableList.OnListChangedCallback<ObservableList<E>>() {
        override fun onChanged(sender: ObservableList<E>) = notifyDataSetChanged()
        override fun onItemRangeChanged(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeInserted(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeMoved(sender: ObservableList<E>, from: Int, to: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeRemoved(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
    }
    /**
     * Starts null and is filled by setList in init, so the constructor's list gets the change
     * callback too.
     */
    private var list: ObservableKeyedArrayList<K, E>? = null
    private var rowConfigurationHandler: RowConfigurationHandler<ViewDataBinding, E>? = null

    init {
        setList(list)
    }

    /**
     * A null list shows as zero rows.
     */
    override fun getItemCount() = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(DataBindingUtil.inflate(layoutInflater, layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list?.get(position)
        holder.binding.setVariable(BR.collection, list)
        holder.binding.setVariable(BR.key, item?.key)
        holder.binding.setVariable(BR.item, item)
        // Applies the variables now rather than on the next frame, so the row is complete before
        // the handler runs and before it is drawn.
        holder.binding.executePendingBindings()
        // The handler is skipped for a null element.
        if (item != null) rowConfigurationHandler?.onConfigureRow(holder.binding, item, position)
    }

    fun setList(newList: ObservableKeyedArrayList<K, E>?) {
        // Removing first means the old list can no longer call back into this adapter after the
        // swap.
        list?.removeOnListChangedCallback(callback)
        list = newList
        list?.addOnListChangedCallback(callback)
        notifyDataSetChanged()
    }

    @Suppress("UNCHECKED_CAST")
    fun setRowConfigurationHandler(handler: RowConfigurationHandler<*, *>?) {
        // The cast is unchecked. A handler whose binding or item type differs from the layout's
        // binding class or E is accepted here and fails only when a row is configured.
        rowConfigurationHandler = handler as RowConfigurationHandler<ViewDataBinding, E>?
    }

    /** Configures each row after it is bound, for what the layout's expressions don't do. */
    fun interface RowConfigurationHandler<B : ViewDataBinding, T> {
        fun onConfigureRow(binding: B, item: T, position: Int)
    }

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
