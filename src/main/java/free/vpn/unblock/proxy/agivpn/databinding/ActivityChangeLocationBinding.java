/*
 * Holds typed references to the change-location screen's root, back icon, list and pull-to-refresh
 * views, looked up once by id. inflate builds the layout without a parent and passes it to bind,
 * which does every lookup.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import free.vpn.unblock.proxy.agivpn.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ActivityChangeLocationBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivBack;

  public final RecyclerView rvLocation;

  public final SwipeRefreshLayout srlLocation;

  public ActivityChangeLocationBinding(final ConstraintLayout rootView,
      final AppCompatImageView ivBack, final RecyclerView rvLocation,
      final SwipeRefreshLayout srlLocation) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.rvLocation = rvLocation;
    this.srlLocation = srlLocation;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityChangeLocationBinding inflate(LayoutInflater inflater) {
    // With a null parent the root is not attached, and the layout parameters from its XML are not
    // applied.
    return bind(inflater.inflate(R.layout.activity_change_location, null, false));
  }

  public static ActivityChangeLocationBinding bind(View rootView) {
    // Throws ClassCastException if the root is not a ConstraintLayout; an id absent from the
    // layout leaves its field null.
    return new ActivityChangeLocationBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.iv_back), rootView.findViewById(R.id.rv_location), rootView.findViewById(R.id.srl_location));
  }
}
