package free.vpn.unblock.proxy.agivpn;

import agivpn.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;

/** A started backend stand-in for each test, and a clean process after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer backend;

    /** The backend's app key; the app's own unless a test says otherwise. */
    protected String backendKey() {
        return AppHost.appKey();
    }

    @Before
    public void startBackend() throws Exception {
        backend = AppHost.startBackend(backendKey());
        // the user granted the VPN permission before, unless a test says otherwise
        ShadowVpnService.setPrepareResult(null);
    }

    /** Serves the stand-in's server data, changed as given. */
    protected void serveChangedData(UnaryOperator<String> change) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/servers.json")), StandardCharsets.UTF_8);
        Path file = Files.createTempFile("servers", ".json");
        Files.write(file, change.apply(data).getBytes(StandardCharsets.UTF_8));
        backend.serverData = file;
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        AppHost.reset();
    }
}
