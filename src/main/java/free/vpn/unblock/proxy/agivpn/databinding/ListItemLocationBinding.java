/*
 * Holds the views of one location list item as final fields set only through the constructor: a
 * card root with a flag icon, a premium icon and a location text.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

public final class ListItemLocationBinding {
  public final CardView rootView;

  public final AppCompatImageView ivFlag;

  public final AppCompatImageView ivPremium;

  public final TextView tvLocation;

  public ListItemLocationBinding(final CardView rootView, final AppCompatImageView ivFlag,
      final AppCompatImageView ivPremium, final TextView tvLocation) {
    this.rootView = rootView;
    this.ivFlag = ivFlag;
    this.ivPremium = ivPremium;
    this.tvLocation = tvLocation;
  }
}
