/*
 * Binds the web page screen layout to fields, so callers use the back icon, progress bar, title
 * and web view directly. inflate makes the detached layout, and bind resolves each child by id
 * once.
 */
package free.vpn.unblock.proxy.agivpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import free.vpn.unblock.proxy.agivpn.R;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the web view screen views: the root and its four child views.
 */
public final class ActivityWebViewBinding {
  public final ConstraintLayout rootView;
  public final AppCompatImageView ivBack;

  public final ProgressBar progressBar;

  public final TextView tvTitle;

  public final WebView webView;

  public ActivityWebViewBinding(final ConstraintLayout rootView, final AppCompatImageView ivBack,
      final ProgressBar progressBar, final TextView tvTitle, final WebView webView) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.progressBar = progressBar;
    this.tvTitle = tvTitle;
    this.webView = webView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityWebViewBinding inflate(LayoutInflater inflater) {
    // No parent is passed, so the returned root stays unattached until the caller adds it.
    return bind(inflater.inflate(R.layout.activity_web_view, null, false));
  }

  public static ActivityWebViewBinding bind(View rootView) {
    // findViewById takes its result type from each constructor parameter. An id bound to a view of
    // another class therefore fails with ClassCastException at runtime, and an absent id gives
    // null.
    return new ActivityWebViewBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.iv_back), rootView.findViewById(R.id.progress_bar), rootView.findViewById(R.id.tv_title), rootView.findViewById(R.id.web_view));
  }
}
