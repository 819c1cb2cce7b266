/*
 * Opens the page whose address comes in the intent, shows the given title and tracks loading
 * progress. A missing address leaves the view blank.
 */
package free.vpn.unblock.proxy.agivpn

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import free.vpn.unblock.proxy.agivpn.databinding.ActivityWebViewBinding

/**
 * Shows a page ("extra_web_url") under its title ("extra_web_title"), with a progress bar that
 * follows the load.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = intent.getStringExtra("extra_web_title")
        // A plain WebViewClient keeps followed links inside this view rather than handing them to
        // another app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // Shown only for progress 0–99, so it reappears for each new page load.
                binding.progressBar.isVisible = newProgress < 100
            }
        }
        binding.webView.loadUrl(intent.getStringExtra("extra_web_url") ?: return)
    }
}
