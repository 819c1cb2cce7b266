/*
 * Gives typed access to the main screen layout's views so callers skip repeated findViewById
 * calls. inflate creates the detached layout and hands it to bind, which performs each lookup
 * once.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import free.vpn.unblock.proxy.agivpn.R;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds the root, banner container, bottom navigation and pager views.
 */
public final class ActivityMainBinding {
  public final ConstraintLayout rootView;
  public final FrameLayout containerAdBanner;

  public final BottomNavigationView navView;

  public final ViewPager2 viewPager;

  public ActivityMainBinding(final ConstraintLayout rootView,
      final FrameLayout containerAdBanner, final BottomNavigationView navView,
      final ViewPager2 viewPager) {
    this.rootView = rootView;
    this.containerAdBanner = containerAdBanner;
    this.navView = navView;
    this.viewPager = viewPager;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent and not attached; the caller must add the returned root to a window
    // or parent.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  public static ActivityMainBinding bind(View rootView) {
    // The cast fails if the root of activity_main is not a ConstraintLayout, and each id missing
    // from that layout yields a null field.
    return new ActivityMainBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.container_ad_banner), rootView.findViewById(R.id.nav_view), rootView.findViewById(R.id.view_pager));
  }
}
