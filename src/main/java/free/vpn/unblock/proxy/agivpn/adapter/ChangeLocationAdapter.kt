/*
 * Shows the server groups as one scrolling list that mixes header rows and tappable location rows.
 * getItemViewType picks the row kind from each entry's itemViewType. onCreateViewHolder inflates
 * the matching layout and checks its child views into a binding, and onBindViewHolder fills that
 * binding from the same list index. Location rows show a title, a country flag and a premium lock
 * that depends on the billing subscription state, and they report taps to the listener. Header
 * rows show only the title. The list and listener are read by these callbacks, so set them before
 * rows are bound.
 */
package free.vpn.unblock.proxy.agivpn.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.databinding.ListItemHeaderLocationBinding
import free.vpn.unblock.proxy.agivpn.databinding.ListItemLocationBinding
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager
import free.vpn.unblock.proxy.agivpn.utils.Constants

class ChangeLocationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every index the adapter reads comes from this list. It is a plain var with no setter, so
     * assigning a new list does not notify the RecyclerView by itself.
     */
    var serverItemGroups: List<ServerItemGroup> = ArrayList()
    /**
     * Read when each location row is bound, so a listener set later reaches only rows bound after
     * that.
     */
    var onItemClickListener: OnItemClickListener? = null
    override fun getItemCount(): Int {
        return serverItemGroups.size
    }

    override fun getItemViewType(position: Int): Int {
        // An entry with itemViewType 0 becomes a header row. Any other value becomes a location
        // row; for example, 1 or 2 both give VIEW_TYPE_ITEM.
        val item = serverItemGroups[position]
        // Header rows carry an item view type of 0
        return if (0 == item.itemViewType) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Id reported when a required child view is missing
        var missingId = R.id.tv_location
        // A header row needs only tv_location, so it is checked on its own and fails straight away
        // if that view is absent.
        if (viewType == VIEW_TYPE_HEADER) {
            val headerView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_header_location, parent, false)
            val tvHeaderLocation =
                ViewBindings.findChildViewById<TextView>(headerView, R.id.tv_location)
            if (tvHeaderLocation == null) {
                val resourceName = headerView.resources.getResourceName(R.id.tv_location)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            return ChangeLocationHeaderViewHolder(
                ListItemHeaderLocationBinding(headerView as ConstraintLayout, tvHeaderLocation)
            )
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_location, parent, false)
        // Checks the location layout's children in order: cv_flag, iv_flag, iv_premium, iv_signal,
        // then tv_location. The first one missing is recorded and then reported. cv_flag and
        // iv_signal are only checked for presence and are not kept in the binding.
        if (ViewBindings.findChildViewById<CardView>(view, R.id.cv_flag) != null) {
            val ivFlag = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.iv_flag)
            if (ivFlag != null) {
                val ivPremium =
                    ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.iv_premium)
                if (ivPremium != null) {
                    if (ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.iv_signal) != null) {
                        val tvLocation =
                            ViewBindings.findChildViewById<TextView>(view, R.id.tv_location)
                        if (tvLocation != null) {
                            val binding =
                                ListItemLocationBinding(view as CardView, ivFlag, ivPremium, tvLocation)
                            return ChangeLocationViewHolder(binding)
                        }
                    } else {
                        missingId = R.id.iv_signal
                    }
                } else {
                    missingId = R.id.iv_premium
                }
            } else {
                missingId = R.id.iv_flag
            }
        } else {
            missingId = R.id.cv_flag
        }
        // Reached only when a child check above failed, and the exception names the missing view's
        // resource.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChangeLocationViewHolder) {
            val data = serverItemGroups[position]
            val mItemListener = onItemClickListener
            // The click passes the position and entry captured at bind time, not as looked up when
            // the tap happens.
            holder.itemView.setOnClickListener {
                mItemListener?.onItemClick(
                    position,
                    data
                )
            }
            val itemLocationBinding = holder.itemLocationBinding
            VpnLinkManager.getInstance()
            // Premium servers show a lock unless the user is subscribed
            val isVisibleLockImg =
                data.hostLevel == 1 && !BillingManager.instance.isSubscribed
            // For example, hostLevel 1 for a user without a subscription shows the lock. Any other
            // hostLevel, or a subscribed user, hides it with GONE so it takes no space.
            itemLocationBinding.ivPremium.visibility =
                if (isVisibleLockImg) View.VISIBLE else View.GONE
            itemLocationBinding.tvLocation.text = data.title
            // A country code with no entry in the mapping, including a null code, falls back to
            // the default flag drawable.
            val flagResId = Constants.countryFlagMapping[data.countryCode]
            itemLocationBinding.ivFlag.setImageResource(flagResId ?: R.drawable.bg_flag_default)
        } else if (holder is ChangeLocationHeaderViewHolder) {
            // A header row gets only its title, with no click handling.
            val data = serverItemGroups[position]
            holder.itemHeaderLocationBinding.tvLocation.text = data.title
        }
    }

    /**
     * Receives the tapped location row's adapter position and its ServerItemGroup entry.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, itemData: ServerItemGroup?)
    }

    /**
     * Keeps the location binding so that onBindViewHolder can reach the flag, lock and title
     * views.
     */
    class ChangeLocationViewHolder(val itemLocationBinding: ListItemLocationBinding) :
        RecyclerView.ViewHolder(itemLocationBinding.rootView)

    class ChangeLocationHeaderViewHolder(val itemHeaderLocationBinding: ListItemHeaderLocationBinding) :
        RecyclerView.ViewHolder(itemHeaderLocationBinding.rootView)

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
