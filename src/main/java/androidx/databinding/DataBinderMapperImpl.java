/*
 * Picks a binding class for an inflated layout, but only when the root view's tag names that same
 * layout. getLayoutId runs the same two tag and layout pairs the other way. Anything else gets
 * null or 0, so this mapper binds nothing for it. Multi-root layouts and property names never get
 * a mapping here.
 */
package androidx.databinding;

import android.view.View;

import org.amnezia.awg.R;
import org.amnezia.awg.databinding.TunnelListFragmentBindingImpl;
import org.amnezia.awg.databinding.TunnelListItemBindingImpl;

/**
 * Maps the app's two bound layouts to their binding classes; DataBindingUtil loads this class by
 * name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (layoutId == R.layout.tunnel_list_fragment && "layout/tunnel_list_fragment_0".equals(tag)) {
            return new TunnelListFragmentBindingImpl(component, view);
        }
        if (layoutId == R.layout.tunnel_list_item && "layout/tunnel_list_item_0".equals(tag)) {
            return new TunnelListItemBindingImpl(component, view);
        }
        // A known layout id whose view carries a different tag also ends here.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/tunnel_list_fragment_0".equals(tag)) {
            return R.layout.tunnel_list_fragment;
        }
        if ("layout/tunnel_list_item_0".equals(tag)) {
            return R.layout.tunnel_list_item;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
