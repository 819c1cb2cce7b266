/*
 * Typed holder for the splash layout's root and its loading image, built by inflating the layout
 * detached and looking up the image once by id.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import free.vpn.unblock.proxy.agivpn.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class ActivitySplashBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivLoading;

  public ActivitySplashBinding(final ConstraintLayout rootView,
      final AppCompatImageView ivLoading) {
    this.rootView = rootView;
    this.ivLoading = ivLoading;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivitySplashBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_splash, null, false));
  }

  public static ActivitySplashBinding bind(View rootView) {
    // Throws ClassCastException when the root is not a ConstraintLayout; ivLoading is null if
    // iv_loading is absent.
    return new ActivitySplashBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.iv_loading));
  }
}
