package free.vpn.unblock.proxy.agivpn.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Holds the views of the change-location screen. The constructor only assigns its arguments, so
 * any null passed in stays in the field.
 */
public final class ActivityChangeLocationBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivBack;

  public final RecyclerView rvLocation;

  public final SwipeRefreshLayout srlLocation;

  /**
   * Each argument is stored in the field of the same name.
   */
  public ActivityChangeLocationBinding(final ConstraintLayout rootView,
      final AppCompatImageView ivBack, final RecyclerView rvLocation,
      final SwipeRefreshLayout srlLocation) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.rvLocation = rvLocation;
    this.srlLocation = srlLocation;
  }
}
