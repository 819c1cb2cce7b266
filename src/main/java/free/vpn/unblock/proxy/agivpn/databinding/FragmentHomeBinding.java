package free.vpn.unblock.proxy.agivpn.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

/**
 * Holds the home screen views: the connect card and image, the progress indicator, the countdown
 * and location texts, and the change-location button.
 */
public final class FragmentHomeBinding {
  public final ConstraintLayout rootView;

  public final MaterialButton btnChangeLocation;

  public final CardView cvConnect;

  public final AppCompatImageView ivConnect;

  public final AppCompatImageView ivLocationPremium;

  public final ConstraintLayout layoutConnect;

  public final CircularProgressIndicator pbConnect;

  public final MaterialTextView tvCountDown;

  public final MaterialTextView tvLocation;

  /**
   * Every argument is stored unchecked in the field of the same name, so the caller must pass the
   * views from one inflated layout.
   */
  public FragmentHomeBinding(final ConstraintLayout rootView,
      final MaterialButton btnChangeLocation, final CardView cvConnect,
      final AppCompatImageView ivConnect, final AppCompatImageView ivLocationPremium,
      final ConstraintLayout layoutConnect, final CircularProgressIndicator pbConnect,
      final MaterialTextView tvCountDown, final MaterialTextView tvLocation) {
    this.rootView = rootView;
    this.btnChangeLocation = btnChangeLocation;
    this.cvConnect = cvConnect;
    this.ivConnect = ivConnect;
    this.ivLocationPremium = ivLocationPremium;
    this.layoutConnect = layoutConnect;
    this.pbConnect = pbConnect;
    this.tvCountDown = tvCountDown;
    this.tvLocation = tvLocation;
  }
}
