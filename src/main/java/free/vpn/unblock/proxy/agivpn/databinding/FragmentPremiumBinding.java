/*
 * Holds the premium screen's root, trial button, title and three description texts as final
 * fields. It only stores the views passed to its constructor and does no inflation or lookup
 * itself.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

public final class FragmentPremiumBinding {
  public final ConstraintLayout rootView;

  public final MaterialButton btnTryPremiumFree;

  public final TextView tvPremiumDesc1;

  public final TextView tvPremiumDesc2;

  public final TextView tvPremiumDesc3;

  public final TextView tvPremiumTitle;

  /**
   * Each argument is stored as given with no null check, so a null argument becomes a null field.
   */
  public FragmentPremiumBinding(final ConstraintLayout rootView,
      final MaterialButton btnTryPremiumFree, final TextView tvPremiumDesc1,
      final TextView tvPremiumDesc2, final TextView tvPremiumDesc3,
      final TextView tvPremiumTitle) {
    this.rootView = rootView;
    this.btnTryPremiumFree = btnTryPremiumFree;
    this.tvPremiumDesc1 = tvPremiumDesc1;
    this.tvPremiumDesc2 = tvPremiumDesc2;
    this.tvPremiumDesc3 = tvPremiumDesc3;
    this.tvPremiumTitle = tvPremiumTitle;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }
}
