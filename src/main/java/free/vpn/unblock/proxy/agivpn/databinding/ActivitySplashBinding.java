package free.vpn.unblock.proxy.agivpn.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the splash screen root and loading image. The constructor only assigns, with no null
 * checks.
 */
public final class ActivitySplashBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivLoading;

  public ActivitySplashBinding(final ConstraintLayout rootView,
      final AppCompatImageView ivLoading) {
    this.rootView = rootView;
    this.ivLoading = ivLoading;
  }
}
