/*
 * Each setter stores its variable, sets a bit in mDirtyFlags and requests a rebind. The item is
 * also watched as local field 0, so a change to its state, or to all of its properties, sets a bit
 * through onFieldChange. executeBindings takes and clears the flags under the lock, then writes
 * only the views whose inputs carry a set bit. ObservableKeyedRecyclerViewAdapter supplies
 * collection, key and item through setVariable for every bound row, and TunnelListFragment's row
 * handler sets fragment.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.util.TunnelStatsBindingAdapter;
import org.amnezia.awg.widget.MultiselectableRelativeLayout;
import org.amnezia.awg.widget.ToggleSwitch;

/**
 * Binds one tunnel row: the name, the switch that follows the tunnel's state and reports the
 * user's toggle to the fragment, and the live statistics views.
 */
public class TunnelListItemBindingImpl extends TunnelListItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * mapBindings puts each view with an id at the index given here. The constructor casts the
     * bindings array by the same indices, so the two must change together.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 3 to 8 hold views that have an id but no expression.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(org.amnezia.awg.R.id.tunnel_info_layout, 3);
        sViewsWithIds.put(org.amnezia.awg.R.id.info_container, 4);
        sViewsWithIds.put(org.amnezia.awg.R.id.status_indicator, 5);
        sViewsWithIds.put(org.amnezia.awg.R.id.rx_traffic, 6);
        sViewsWithIds.put(org.amnezia.awg.R.id.tx_traffic, 7);
        sViewsWithIds.put(org.amnezia.awg.R.id.connection_time, 8);
    }

    public TunnelListItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the size of the bindings array, slots 0 to 8, matching the highest index read
        // below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private TunnelListItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The item is observed as local field 0.
        super(bindingComponent, root, 1
            , (TextView) bindings[8]
            , (RelativeLayout) bindings[4]
            , (TextView) bindings[6]
            , (ImageView) bindings[5]
            , (LinearLayout) bindings[3]
            , (MultiselectableRelativeLayout) bindings[0]
            , (TextView) bindings[1]
            , (ToggleSwitch) bindings[2]
            , (TextView) bindings[7]
            );
        this.tunnelListItem.setTag(null);
        this.tunnelName.setTag(null);
        this.tunnelSwitch.setTag(null);
        // Stores this binding on the root. DataBindingUtil.findBinding in
        // TunnelListFragment.setTunnelState needs this to get from the switch back to its row's
        // item.
        setRootTag(root);
        // The initial flag makes the first pass write every view, even while all variables are
        // still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 alone is enough: every mask tested in executeBindings (0x31, 0x21, 0x28,
                // 0x33) includes it.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means executeBindings has views left to write.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (org.amnezia.awg.BR.collection == variableId) {
            // The casts are unchecked for the generic type; a value of the wrong class throws
            // ClassCastException here. An unknown id returns false instead, which tells the caller
            // that this layout lacks the variable.
            setCollection((ObservableKeyedArrayList<String, ObservableTunnel>) variable);
        }
        else if (org.amnezia.awg.BR.key == variableId) {
            setKey((String) variable);
        }
        else if (org.amnezia.awg.BR.item == variableId) {
            setItem((ObservableTunnel) variable);
        }
        else if (org.amnezia.awg.BR.fragment == variableId) {
            setFragment((TunnelListFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCollection(@Nullable ObservableKeyedArrayList<String, ObservableTunnel> Collection) {
        // No expression reads the collection, so no rebind is raised.
        this.mCollection = Collection;
    }
    @Override
    public void setKey(@Nullable String Key) {
        this.mKey = Key;
        synchronized(this) {
            // 0x2 reaches only the statistics, the one place the key is read; mask 0x33 includes
            // it, while 0x31 and 0x21 do not.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(org.amnezia.awg.BR.key);
        // Requests coalesce into one pending pass; the adapter sets three variables and then runs
        // executePendingBindings once.
        super.requestRebind();
    }
    @Override
    public void setItem(@Nullable ObservableTunnel Item) {
        // Slot 0 moves the property listener to the new item, so its state changes re-bind.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // 0x1 reaches the name, the switch and the statistics, since masks 0x21, 0x31 and 0x33
            // all include it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(org.amnezia.awg.BR.item);
        super.requestRebind();
    }
    @Override
    public void setFragment(@Nullable TunnelListFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // 0x8 reaches only the switch listener, the one place the fragment is read.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(org.amnezia.awg.BR.fragment);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Only slot 0 is registered, so any other slot reports no change.
                return onChangeItem((ObservableTunnel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(ObservableTunnel Item, int fieldId) {
        // 0 is "all properties changed"; the state id re-binds the switch and statistics.
        if (fieldId == org.amnezia.awg.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == org.amnezia.awg.BR.state) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // Any other property id returns false, so no rebind is scheduled for it.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are read and cleared under the lock, so a setter that runs during this pass sets a
        // bit that the next pass will see.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String key = mKey;
        ObservableTunnel item = mItem;
        final TunnelListFragment fragment = mFragment;
        String itemName = null;
        Tunnel.State itemState = null;
        boolean itemStateUp = false;

        // Name and state are re-read when the item, its state or the initial flag is set. A state
        // change alone (0x10) re-reads both, but only the switch and the statistics are written,
        // because 0x21 excludes 0x10.
        if ((dirtyFlags & 0x31L) != 0) {
                if (item != null) {
                    // read item.name
                    itemName = item.getName();
                    // read item.state
                    itemState = item.getState();
                }
                // read item.state == UP
                itemStateUp = itemState == Tunnel.State.UP;
        }
        if ((dirtyFlags & 0x21L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tunnelName, itemName);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            this.tunnelSwitch.setChecked(itemStateUp);
        }
        // The lambda captures the fragment read at the start of this pass, not the field; a null
        // fragment installs a null listener.
        if ((dirtyFlags & 0x28L) != 0) {
            // The switch reports the user's toggle and leaves its state to this binding.
            this.tunnelSwitch.setOnBeforeCheckedChangeListener(fragment == null ? null
                    : (view, checked) -> fragment.setTunnelState(view, checked));
        }
        // Statistics depend on key, item and state together, so any of 0x1, 0x2, 0x10 or the
        // initial flag redraws them. For example, setKey alone gives 0x2, and 0x2 & 0x33 is
        // non-zero.
        if ((dirtyFlags & 0x33L) != 0) {
            TunnelStatsBindingAdapter.updateTunnelStats(this.tunnelListItem, key, item, itemState);
        }
    }
    // dirty flags: 0x1 item, 0x2 key, 0x8 fragment, 0x10 item.state, 0x20 initial bind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
