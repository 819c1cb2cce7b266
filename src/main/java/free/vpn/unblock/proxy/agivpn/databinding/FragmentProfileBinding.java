package free.vpn.unblock.proxy.agivpn.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the profile screen root, logo and terms-of-service layout.
 */
public final class FragmentProfileBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivLogo;

  public final ConstraintLayout layoutTermsOfServices;

  /**
   * The layout argument is accepted but not stored.
   */
  public FragmentProfileBinding(final ConstraintLayout rootView, final AppCompatImageView ivLogo,
      final ConstraintLayout layout, final ConstraintLayout layoutTermsOfServices) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.layoutTermsOfServices = layoutTermsOfServices;
  }
}
