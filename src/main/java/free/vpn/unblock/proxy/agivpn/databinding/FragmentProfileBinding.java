/*
 * inflate builds the profile layout under an optional parent and attaches it only when asked. bind
 * then resolves each child by id once, so callers hold direct references.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import free.vpn.unblock.proxy.agivpn.R;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the profile screen root, logo, privacy-policy and terms-of-service layouts.
 */
public final class FragmentProfileBinding {
  public final ConstraintLayout rootView;

  public final AppCompatImageView ivLogo;

  public final ConstraintLayout layoutPrivacyPolicy;
  public final ConstraintLayout layoutTermsOfServices;

  /**
   * The parameter named layout is stored as layoutPrivacyPolicy; bind passes the
   * layout_privacy_policy view in that position.
   */
  public FragmentProfileBinding(final ConstraintLayout rootView, final AppCompatImageView ivLogo,
      final ConstraintLayout layout, final ConstraintLayout layoutTermsOfServices) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.layoutPrivacyPolicy = layout;
    this.layoutTermsOfServices = layoutTermsOfServices;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentProfileBinding bind(View rootView) {
    // A root that is not a ConstraintLayout throws ClassCastException, and a missing id leaves its
    // field null.
    return new FragmentProfileBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.iv_logo), rootView.findViewById(R.id.layout_privacy_policy), rootView.findViewById(R.id.layout_terms_of_services));
  }
}
