/*
 * Keeps typed references to the home fragment's views so fragment code reaches them without
 * lookups: the change-location button, connect card and layout, icons, progress indicator,
 * countdown and location texts. inflate creates the layout under an optional parent and attaches
 * it only on request. bind then resolves every view once.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import free.vpn.unblock.proxy.agivpn.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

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

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the root take layout parameters from parent
    // without adding it yet, so the flag alone decides whether it is attached.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentHomeBinding bind(View rootView) {
    // Nine views in constructor order; an id absent from fragment_home gives a null field, and a
    // view of the wrong class fails with ClassCastException.
    return new FragmentHomeBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.btn_change_location), rootView.findViewById(R.id.cv_connect), rootView.findViewById(R.id.iv_connect), rootView.findViewById(R.id.iv_location_premium), rootView.findViewById(R.id.layout_connect), rootView.findViewById(R.id.pb_connect), rootView.findViewById(R.id.tv_count_down), rootView.findViewById(R.id.tv_location));
  }
}
