package free.vpn.unblock.proxy.agivpn.databinding;

import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the web view screen views. The constructor takes rootView but keeps only the four child
 * views.
 */
public final class ActivityWebViewBinding {
  public final AppCompatImageView ivBack;

  public final ProgressBar progressBar;

  public final TextView tvTitle;

  public final WebView webView;

  public ActivityWebViewBinding(final ConstraintLayout rootView, final AppCompatImageView ivBack,
      final ProgressBar progressBar, final TextView tvTitle, final WebView webView) {
    this.ivBack = ivBack;
    this.progressBar = progressBar;
    this.tvTitle = tvTitle;
    this.webView = webView;
  }
}
