/*
 * Binds the tunnel list screen to a list of tunnels and a row configuration handler. The
 * constructor maps the layout's views into an array of nine slots, hands them to the superclass
 * and schedules a first bind. Setters and list-change callbacks OR bits into mDirtyFlags under a
 * lock and then request a rebind. executeBindings later takes and clears those bits, then uses
 * them to decide which views to update: visibility, bottom padding, and the items handed to the
 * RecyclerView adapter.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.ui.MatrixRainView;

public class TunnelListFragmentBindingImpl extends TunnelListFragmentBinding  {

    /**
     * No included layouts are mapped, so mapBindings receives null here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // These ids fill slots 4 to 8 of the bindings array, views that carry no binding tag;
        // slots 0 to 3 come from tagged views, as the constructor's casts show.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(org.amnezia.awg.R.id.matrix_rain_view, 4);
        sViewsWithIds.put(org.amnezia.awg.R.id.logo_text_view, 5);
        sViewsWithIds.put(org.amnezia.awg.R.id.logo_subtitle_text_view, 6);
        sViewsWithIds.put(org.amnezia.awg.R.id.create_fab, 7);
        sViewsWithIds.put(org.amnezia.awg.R.id.warp_fab, 8);
    }
    // values passed to the list adapter on the previous bind
    private int mOldAndroidLayoutTunnelListItem;
    private ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler mOldRowConfigurationHandler;
    private ObservableKeyedArrayList<String, ObservableTunnel> mOldTunnels;

    public TunnelListFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 9 is the length of the bindings array and must exceed the highest slot index, 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private TunnelListFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local observable field, id 0, is reserved; setTunnels registers the list there and
        // onFieldChange handles its case 0.
        super(bindingComponent, root, 1
            , (LinearLayout) bindings[1]
            , (FloatingActionButton) bindings[7]
            , (TextView) bindings[2]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            , (CoordinatorLayout) bindings[0]
            , (MatrixRainView) bindings[4]
            , (RecyclerView) bindings[3]
            , (ExtendedFloatingActionButton) bindings[8]
            );
        // Binding tags on the four tagged views are cleared once mapping has read them, and the
        // root gets its own tag last.
        this.centeredLogoAndPlaceholderContainer.setTag(null);
        this.emptyTunnelListMessageTextview.setTag(null);
        this.mainContainer.setTag(null);
        this.tunnelList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns the bit rather than ORing it: 0x8 marks the initial bind, and
                // through the masks 0x9 and 0xd it also drives visibility and adapter items.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The read happens under the same lock the setters use, so a bit set on another thread
            // is seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (org.amnezia.awg.BR.fragment == variableId) {
            setFragment((TunnelListFragment) variable);
        }
        else if (org.amnezia.awg.BR.tunnels == variableId) {
            setTunnels((ObservableKeyedArrayList<String, ObservableTunnel>) variable);
        }
        else if (org.amnezia.awg.BR.rowConfigurationHandler == variableId) {
            setRowConfigurationHandler((ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler) variable);
        }
        else {
            // An unknown id returns false, telling the caller this layout has no such variable.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFragment(@Nullable TunnelListFragment Fragment) {
        // The fragment is only stored: it gets no dirty bit, no notification and no rebind, and
        // executeBindings does not read it.
        this.mFragment = Fragment;
    }
    @Override
    public void setTunnels(@Nullable ObservableKeyedArrayList<String, ObservableTunnel> Tunnels) {
        // This moves the change listener at slot 0 to the new list, so list changes arrive through
        // onFieldChange case 0.
        updateRegistration(0, Tunnels);
        this.mTunnels = Tunnels;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(org.amnezia.awg.BR.tunnels);
        super.requestRebind();
    }
    @Override
    public void setRowConfigurationHandler(@Nullable ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler RowConfigurationHandler) {
        this.mRowConfigurationHandler = RowConfigurationHandler;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(org.amnezia.awg.BR.rowConfigurationHandler);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only field id 0, the tunnel list, is registered; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeTunnels((ObservableKeyedArrayList<String, ObservableTunnel>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTunnels(ObservableKeyedArrayList<String, ObservableTunnel> Tunnels, int fieldId) {
        // Only an _all notification marks the list dirty; any other property id returns false and
        // triggers no rebind.
        if (fieldId == org.amnezia.awg.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock, so a setter that runs during binding
            // sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ObservableKeyedArrayList<String, ObservableTunnel> tunnels = mTunnels;
        ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler rowConfigurationHandler = mRowConfigurationHandler;
        int tunnelsSize0 = 0;
        int tunnelListVisibility = 0;
        int placeholderVisibility = 0;
        boolean tunnelsSizeGreaterThan0 = false;
        boolean tunnelsSizeEquals0 = false;

        // 0xd covers the tunnel list (0x1), the handler (0x4) and the initial bind (0x8).
        if ((dirtyFlags & 0xdL) != 0) {

                // A null list counts as size 0, so the placeholder shows.
                if (tunnels != null) {
                    // read tunnels.size
                    tunnelsSize0 = tunnels.size();
                }

                // read tunnels.size > 0
                tunnelsSizeGreaterThan0 = (tunnelsSize0) > (0);
                // read tunnels.size == 0
                tunnelsSizeEquals0 = (tunnelsSize0) == (0);
            // These branch bits are set only in the local copy, not in mDirtyFlags.
            if((dirtyFlags & 0x9L) != 0) {
                if(tunnelsSizeGreaterThan0) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(tunnelsSizeEquals0) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
                // read tunnels.size > 0 ? View.VISIBLE : View.GONE
                tunnelListVisibility = ((tunnelsSizeGreaterThan0) ? (View.VISIBLE) : (View.GONE));
                // read tunnels.size == 0 ? View.VISIBLE : View.GONE
                placeholderVisibility = ((tunnelsSizeEquals0) ? (View.VISIBLE) : (View.GONE));

        }
        // A change to the handler alone (0x4) does not touch visibility.
        if ((dirtyFlags & 0x9L) != 0) {
            this.centeredLogoAndPlaceholderContainer.setVisibility(placeholderVisibility);
            this.emptyTunnelListMessageTextview.setVisibility(placeholderVisibility);
            this.tunnelList.setVisibility(tunnelListVisibility);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // The padding is set only on the first bind: if the dimension resolves to 56dp, the
            // bottom padding becomes 61.6dp.
            ViewBindingAdapter.setPaddingBottom(this.tunnelList, this.tunnelList.getResources().getDimension(R.dimen.design_fab_size_normal) * 1.1f);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // Both the previous pass's list, layout and handler and the current ones are passed.
            BindingAdapters.setItems(this.tunnelList, mOldTunnels, mOldAndroidLayoutTunnelListItem, mOldRowConfigurationHandler, tunnels, org.amnezia.awg.R.layout.tunnel_list_item, rowConfigurationHandler);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // These are saved so the next pass hands them to setItems as the previous values.
            mOldTunnels = tunnels;
            mOldAndroidLayoutTunnelListItem = org.amnezia.awg.R.layout.tunnel_list_item;
            mOldRowConfigurationHandler = rowConfigurationHandler;
        }
    }
    // dirty flags: 0x1 tunnels, 0x4 rowConfigurationHandler, 0x8 initial bind,
    // 0x10-0x80 branches of the visibility expressions
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
