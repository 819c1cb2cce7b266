/*
 * Builds the profile screen from a view binding and wires its taps. The two policy rows each log
 * an analytics event and then open an in-app web page through openUrl. Seven logo taps within one
 * second show the stored user's device id as a toast. The binding exists only between onCreateView
 * and onDestroyView, and each resume logs a screen-shown event.
 */
package free.vpn.unblock.proxy.agivpn.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.WebActivity
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.databinding.FragmentProfileBinding
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

class ProfileFragment : Fragment() {
    private var _binding: FragmentProfileBinding? = null
    /**
     * Non-null accessor over _binding; it throws if read before onCreateView or after
     * onDestroyView clears it.
     */
    private val binding get() = _binding!!
    /**
     * Sliding window of the last seven logo tap times in milliseconds, where zero means no tap has
     * been recorded yet.
     */
    private var hits = LongArray(7)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)

        // 隐私政策
        binding.layoutPrivacyPolicy.setOnClickListener {
            DottingUtil.firebaseAnalytics.logEvent("policy_click", Bundle())
            openUrl(getString(R.string.privacy_policy), "https://vpnapp.example/privacy_policy.html")
        }

        // 使用条款
        binding.layoutTermsOfServices.setOnClickListener {
            DottingUtil.firebaseAnalytics.logEvent("terms_click", Bundle())
            openUrl(getString(R.string.terms_of_services), "https://vpnapp.example/terms_of_service.html")
        }

        // 查看设备id
        binding.ivLogo.setOnClickListener {
            // Shift the older taps left so the newest lands at the end and index 0 holds the
            // oldest of the seven.
            System.arraycopy(hits, 1, hits, 0, hits.size - 1)
            hits[hits.size - 1] = System.currentTimeMillis()
            // True only when all seven taps fell within one second, e.g. a first tap at 5000 ms
            // and a seventh at 5800 ms; with fewer than seven taps hits[0] is still 0 and the test
            // fails.
            if (hits[0] >= (System.currentTimeMillis() - 1000L)) {
                // Reset so that the next reveal needs seven fresh taps.
                hits = LongArray(7)
                val user = AppMMKV.getUser()
                user?.let {
                    Toast.makeText(BaseApp.getInstance(), it.device_id.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }

        return binding.root
    }

    private fun openUrl(title: String, url: String) {
        // Skipped when the fragment has no activity, such as after it has been detached.
        activity?.let {
            val intent = Intent(it, WebActivity::class.java)
            intent.putExtra("extra_web_title", title)
            intent.putExtra("extra_web_url", url)
            it.startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drop the binding so the destroyed view hierarchy is not held while the fragment itself
        // lives on.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        DottingUtil.firebaseAnalytics.logEvent("profile_show", Bundle())
    }
}
