/*
 * Adapts OkHttp's Callback to a string-based callback, where subclasses implement
 * onResponse(String) and onFailure(int, String). The final OkHttp methods read the body and turn
 * errors into codes: -1 for network failure, -10 for a body-read or handler exception. They report
 * each error through DottingUtil. On network failure the current API host is also removed from
 * LoadDataHelper's lists and cleared, so generateRequestUrl picks another host next time.
 */
package free.vpn.unblock.proxy.agivpn.http;

import android.os.Handler;
import android.os.Looper;

import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;
import free.vpn.unblock.proxy.agivpn.serverlist.LoadDataHelper;
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class DefaultRequestCallback implements Callback {

  public DefaultRequestCallback() {
    new Handler(Looper.getMainLooper());
  }

  @Override
  public final void onFailure(Call call, IOException e) {
    // The subclass is told first. Any exception thrown later, by reporting or host removal, is
    // swallowed.
    onFailure(-1, e.getMessage());
    try {
      DottingUtil.onEventApiException(
          call.request().header("Client-Request-UUID"),
          call.request().url().toString(),
          "-1",
          call.request().method(),
          e.getMessage());
      // Failed requests to ip-api.com are not held against the API host.
      if (!call.request().url().toString().contains("ip-api.com")) {
        // drop the failing api host so the next request picks another one
        LoadDataHelper loadDataHelper = VpnLinkManager.getInstance().loadDataHelper;
        ApiHostEntity currentApiHostEntity = loadDataHelper.currentApiHostEntity;
        if (currentApiHostEntity != null) {
          loadDataHelper.allApiHostEntities.remove(currentApiHostEntity);
          loadDataHelper.validApiHostEntities.remove(loadDataHelper.currentApiHostEntity);
          loadDataHelper.currentApiHostEntity = null;
        }
      }
    } catch (Exception e1) {
    }
  }

  @Override
  public final void onResponse(Call call, final Response response)
      throws IOException {
    try {
      // The body is read in full whatever the HTTP status. An exception from reading it or from
      // the subclass's onResponse is reported as code -10.
      final String json = response.body().string();
      onResponse(json);
    } catch (Exception e) {
      onFailure(-10, e.getMessage());
      try {
        DottingUtil.onEventApiException(
            call.request().header("Client-Request-UUID"),
            call.request().url().toString(),
            "-10",
            call.request().method(),
            e.getMessage());
      } catch (Exception e1) {
      }
    }
  }

  public abstract void onResponse(final String response);

  public abstract void onFailure(int code, String errMsg);
}
