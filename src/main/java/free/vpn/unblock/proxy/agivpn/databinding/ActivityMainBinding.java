package free.vpn.unblock.proxy.agivpn.databinding;

import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds the banner container, bottom navigation and pager views. The constructor takes rootView
 * but does not keep it.
 */
public final class ActivityMainBinding {
  public final FrameLayout containerAdBanner;

  public final BottomNavigationView navView;

  public final ViewPager2 viewPager;

  public ActivityMainBinding(final ConstraintLayout rootView,
      final FrameLayout containerAdBanner, final BottomNavigationView navView,
      final ViewPager2 viewPager) {
    this.containerAdBanner = containerAdBanner;
    this.navView = navView;
    this.viewPager = viewPager;
  }
}
