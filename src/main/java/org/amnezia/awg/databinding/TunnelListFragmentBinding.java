/*
 * Declares the typed view references and bindable variables of the tunnel list layout, which
 * TunnelListFragment inflates through inflate. The constructor receives views that were already
 * found and stores one per id in final fields. The fragment, tunnel list and row handler sit in
 * protected fields that the getters read back; this class never writes them, leaving that to the
 * abstract setters. inflate goes through the data-binding library with the default binding
 * component and R.layout.tunnel_list_fragment, and returns the binding the library maps to that
 * layout.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.amnezia.awg.R;
import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.ui.MatrixRainView;

/**
 * Base binding for the tunnel list screen. Subclasses implement the setters for fragment, tunnels
 * and row handler.
 */
public abstract class TunnelListFragmentBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout centeredLogoAndPlaceholderContainer;
    @NonNull
    public final FloatingActionButton createFab;
    @NonNull
    public final TextView emptyTunnelListMessageTextview;
    @NonNull
    public final TextView logoSubtitleTextView;
    @NonNull
    public final TextView logoTextView;
    @NonNull
    public final CoordinatorLayout mainContainer;
    @NonNull
    public final MatrixRainView matrixRainView;
    @NonNull
    public final RecyclerView tunnelList;
    @NonNull
    public final ExtendedFloatingActionButton warpFab;
    /**
     * Holds whatever the concrete setter last stored; getFragment returns it as is, null before
     * the first set.
     */
    @Bindable
    protected TunnelListFragment mFragment;
    @Bindable
    protected ObservableKeyedArrayList<String, ObservableTunnel> mTunnels;
    /**
     * A raw type, so a handler for any binding and item type can be stored without a check.
     */
    @Bindable
    protected ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler mRowConfigurationHandler;

    /**
     * _localFieldCount sets how many observable slots the base class reserves for watching values;
     * each view argument goes straight into its matching field.
     */
    protected TunnelListFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout centeredLogoAndPlaceholderContainer
        , FloatingActionButton createFab
        , TextView emptyTunnelListMessageTextview
        , TextView logoSubtitleTextView
        , TextView logoTextView
        , CoordinatorLayout mainContainer
        , MatrixRainView matrixRainView
        , RecyclerView tunnelList
        , ExtendedFloatingActionButton warpFab
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.centeredLogoAndPlaceholderContainer = centeredLogoAndPlaceholderContainer;
        this.createFab = createFab;
        this.emptyTunnelListMessageTextview = emptyTunnelListMessageTextview;
        this.logoSubtitleTextView = logoSubtitleTextView;
        this.logoTextView = logoTextView;
        this.mainContainer = mainContainer;
        this.matrixRainView = matrixRainView;
        this.tunnelList = tunnelList;
        this.warpFab = warpFab;
    }
    /**
     * The setters are abstract. Which views a new value refreshes is decided by the concrete
     * class.
     */
    public abstract void setFragment(@Nullable TunnelListFragment Fragment);
    @Nullable
    public TunnelListFragment getFragment() {
        return mFragment;
    }
    public abstract void setTunnels(@Nullable ObservableKeyedArrayList<String, ObservableTunnel> Tunnels);
    @Nullable
    public ObservableKeyedArrayList<String, ObservableTunnel> getTunnels() {
        return mTunnels;
    }
    public abstract void setRowConfigurationHandler(@Nullable ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler RowConfigurationHandler);
    @Nullable
    public ObservableKeyedRecyclerViewAdapter.RowConfigurationHandler getRowConfigurationHandler() {
        return mRowConfigurationHandler;
    }
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot false the view is not added to root; TunnelListFragment passes false
        // and returns the root from onCreateView for the fragment manager to attach.
        return ViewDataBinding.<TunnelListFragmentBinding>inflateInternal(inflater, R.layout.tunnel_list_fragment, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
