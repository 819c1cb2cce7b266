/*
 * Hosts the three main pages in a ViewPager2 kept in step with the bottom navigation, and
 * refreshes the banner ad on each resume. The nav listener records a Premium visit and moves the
 * pager. The pager callback checks the matching nav item, so code that sets viewPager.currentItem
 * directly still updates the bar.
 */
package free.vpn.unblock.proxy.agivpn

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.databinding.ActivityMainBinding
import free.vpn.unblock.proxy.agivpn.enums.PremiumSource
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.banner.AgiBannerAdmob
import free.vpn.unblock.proxy.agivpn.lib.ad.util.AgiUtils
import free.vpn.unblock.proxy.agivpn.ui.home.HomeFragment
import free.vpn.unblock.proxy.agivpn.ui.premium.PremiumFragment
import free.vpn.unblock.proxy.agivpn.ui.profile.ProfileFragment

/**
 * The main screen: Home, Premium and Profile pages switched by the bottom navigation, with the
 * banner ad above it.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    lateinit var viewPager: ViewPager2
    var premiumSource = PremiumSource.APP_START
    var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        viewPager = binding.viewPager
        // Swiping is off, so pages change only through the navigation or code setting currentItem.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3

            // Positions must match the order of pages below: 0 Home, 1 Premium, 2 Profile.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> HomeFragment()
                1 -> PremiumFragment()
                else -> ProfileFragment()
            }
        }
        val pages = listOf(R.id.navigation_home, R.id.navigation_premium, R.id.navigation_profile)
        binding.navView.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.navigation_premium) {
                // Marks a nav-bar visit. The value starts as APP_START and is not reset when other
                // tabs are picked.
                premiumSource = PremiumSource.NAV_BAR
            }
            // indexOf maps the menu id to its page; returning true lets the bar show the item as
            // selected.
            viewPager.currentItem = pages.indexOf(item.itemId)
            true
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.navView.menu.findItem(pages[position]).isChecked = true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        showBanner()
    }

    /** Puts the first loaded banner of the "main_banner" placement into the banner container. */
    private fun showBanner() {
        val builder = AgiAdShowHelper.AdShowBuilder(this)
        builder.vpnCountry = AgiUtils.sCountryCode
        builder.setAgiShowPlacements(BANNER_PLACEMENT)
        builder.isSubscribed = BillingManager.instance.isSubscribed
        // Anything but a loaded AgiBannerAdmob, including no ad at all, clears the container.
        val banner = AgiAdShowHelper(builder).checkAd() as? AgiBannerAdmob
        val container = binding.containerAdBanner
        if (banner == null) {
            container.removeAllViews()
            return
        }
        // A view can have only one parent, so the banner leaves its old container before it is
        // added. When it is already here nothing changes, so repeated resumes do not reattach it.
        if (banner.adView.parent !== container) {
            (banner.adView.parent as? ViewGroup)?.removeView(banner.adView)
            container.removeAllViews()
            container.addView(banner.adView)
        }
    }

    companion object {
        const val BANNER_PLACEMENT = "main_banner"
    }
}
