package free.vpn.unblock.proxy.agivpn.databinding;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the views of the location list's header row: its root layout and its title text.
 */
public final class ListItemHeaderLocationBinding {
  public final ConstraintLayout rootView;

  public final TextView tvLocation;

  public ListItemHeaderLocationBinding(final ConstraintLayout rootView, final TextView tvLocation) {
    this.rootView = rootView;
    this.tvLocation = tvLocation;
  }
}
