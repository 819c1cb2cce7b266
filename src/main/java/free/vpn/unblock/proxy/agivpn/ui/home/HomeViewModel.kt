/*
 * Holds one private LiveData string for the home screen, set to a fixed message on construction.
 */
package free.vpn.unblock.proxy.agivpn.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    private val mText: MutableLiveData<String> = MutableLiveData()

    init {
        mText.value = "This is home Fragment"
    }
}
