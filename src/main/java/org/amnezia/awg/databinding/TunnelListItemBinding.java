/*
 * Declares the abstract binding for the tunnel list row layout. It holds nine non-null view
 * references and four bindable variables: the collection, the key, the tunnel item and the
 * fragment. The getters return the stored fields, and subclasses supply the setters. The static
 * inflate and bind factories pass either the supplied component or the default component to
 * ViewDataBinding, always with the tunnel_list_item layout id.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.R;
import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.widget.MultiselectableRelativeLayout;
import org.amnezia.awg.widget.ToggleSwitch;

public abstract class TunnelListItemBinding extends ViewDataBinding {

    @NonNull
    public final TextView connectionTime;
    @NonNull
    public final RelativeLayout infoContainer;
    @NonNull
    public final TextView rxTraffic;
    @NonNull
    public final ImageView statusIndicator;
    @NonNull
    public final LinearLayout tunnelInfoLayout;
    @NonNull
    public final MultiselectableRelativeLayout tunnelListItem;
    @NonNull
    public final TextView tunnelName;
    @NonNull
    public final ToggleSwitch tunnelSwitch;
    @NonNull
    public final TextView txTraffic;
    /**
     * These stay null until the matching subclass setter runs, and the getters return them
     * unchanged.
     */
    @Bindable
    protected ObservableKeyedArrayList<String, ObservableTunnel> mCollection;
    @Bindable
    protected String mKey;
    @Bindable
    protected ObservableTunnel mItem;
    @Bindable
    protected TunnelListFragment mFragment;

    /**
     * _localFieldCount tells ViewDataBinding how many observable slots the subclass registers; the
     * views are assigned once and never replaced.
     */
    protected TunnelListItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView connectionTime
        , RelativeLayout infoContainer
        , TextView rxTraffic
        , ImageView statusIndicator
        , LinearLayout tunnelInfoLayout
        , MultiselectableRelativeLayout tunnelListItem
        , TextView tunnelName
        , ToggleSwitch tunnelSwitch
        , TextView txTraffic
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.connectionTime = connectionTime;
        this.infoContainer = infoContainer;
        this.rxTraffic = rxTraffic;
        this.statusIndicator = statusIndicator;
        this.tunnelInfoLayout = tunnelInfoLayout;
        this.tunnelListItem = tunnelListItem;
        this.tunnelName = tunnelName;
        this.tunnelSwitch = tunnelSwitch;
        this.txTraffic = txTraffic;
    }
    public abstract void setCollection(@Nullable ObservableKeyedArrayList<String, ObservableTunnel> Collection);
    @Nullable
    public ObservableKeyedArrayList<String, ObservableTunnel> getCollection() {
        return mCollection;
    }
    public abstract void setKey(@Nullable String Key);
    @Nullable
    public String getKey() {
        return mKey;
    }
    public abstract void setItem(@Nullable ObservableTunnel Item);
    @Nullable
    public ObservableTunnel getItem() {
        return mItem;
    }
    public abstract void setFragment(@Nullable TunnelListFragment Fragment);
    @Nullable
    public TunnelListFragment getFragment() {
        return mFragment;
    }
    @NonNull
    public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The explicit type argument makes inflateInternal return this binding type without a
        // cast.
        return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, root, attachToRoot, component);
    }
    @NonNull
    public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, null, false, component);
    }
    @NonNull
    public static TunnelListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static TunnelListItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast is needed because the inherited bind returns a general ViewDataBinding.
        return (TunnelListItemBinding)bind(component, view, R.layout.tunnel_list_item);
    }
}
