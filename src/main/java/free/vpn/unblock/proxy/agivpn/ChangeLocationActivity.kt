/*
 * Shows VpnLinkManager's server groups in two sections and returns the user's pick to the calling
 * screen as an activity result. onCreate wires the click handler and pull-to-refresh and registers
 * with the manager. When the manager reports a prepared list, onServerPrepared rebuilds the rows;
 * onDestroy drops the registration. The other connection callbacks are empty.
 */
package free.vpn.unblock.proxy.agivpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import free.vpn.unblock.proxy.agivpn.adapter.ChangeLocationAdapter
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.databinding.ActivityChangeLocationBinding
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.link.ILinkStateNotify
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager

/**
 * The location list: VpnLinkManager's valid groups under a free and a premium header. A pick
 * answers Home with the group's best host, or, for a locked premium group, asks for the Premium
 * page instead.
 */
class ChangeLocationActivity : AppCompatActivity(), ILinkStateNotify {
    private lateinit var binding: ActivityChangeLocationBinding
    private val adapter = ChangeLocationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangeLocationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivBack.setOnClickListener { finish() }
        adapter.onItemClickListener = object : ChangeLocationAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, itemData: ServerItemGroup?) {
                val group = itemData ?: return
                val result = Intent()
                // Level 1 groups need a subscription; without one the caller is only told to show
                // the Premium page.
                if (group.hostLevel == 1 && !BillingManager.instance.isSubscribed) {
                    result.putExtra("show_premium", true)
                } else {
                    // A group with no hosts returns before any result is set, so the screen stays
                    // open.
                    result.putExtra("vpn_server", group.hosts.firstOrNull() ?: return)
                    result.putExtra("reset_auto_server", false)
                }
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
        binding.rvLocation.adapter = adapter
        binding.srlLocation.setOnRefreshListener {
            VpnLinkManager.getInstance().refreshServerListByUser(FetchServerListSource.LIST)
        }
        VpnLinkManager.getInstance().addVpnListener(this)
        showServers()
    }

    override fun onDestroy() {
        val manager = VpnLinkManager.getInstance()
        // The listener list is locked while the entry is removed. Leaving it registered would keep
        // the manager calling back into a destroyed activity.
        synchronized(manager.mListeners) {
            manager.mListeners.remove(this)
        }
        super.onDestroy()
    }

    private fun showServers() {
        val rows = ArrayList<ServerItemGroup>()
        // Level 0 rows go under the free header and level 1 under the premium one; a level with no
        // groups gets no header. Groups at levels 0, 1, 1 give: free header, one group, premium
        // header, two groups.
        for ((level, title) in listOf(0 to R.string.free_locations, 1 to R.string.premium_locations)) {
            val groups = VpnLinkManager.getInstance().mValidServers.filter { it.hostLevel == level }
            if (groups.isEmpty()) continue
            // A header is a bare group with only a title and view type 0.
            rows.add(ServerItemGroup().apply {
                this.title = getString(title)
                itemViewType = 0
            })
            rows.addAll(groups)
        }
        adapter.serverItemGroups = rows
        adapter.notifyDataSetChanged()
    }

    override fun onServerPrepared() {
        // Posted to the UI thread because it stops the refresh spinner and rebuilds the adapter
        // rows.
        runOnUiThread {
            binding.srlLocation.isRefreshing = false
            showServers()
        }
    }

    override fun onUIConnecting() {}

    override fun onConnecting(itemGroup: ServerItem?) {}

    override fun onAuth(intent: Intent?) {}

    override fun onPreConnected(itemGroup: ServerItem?): Long = 0L

    override fun onConnected(itemGroup: ServerItem?) {}

    override fun onDisconnected() {}

    override fun onError() {}
}
