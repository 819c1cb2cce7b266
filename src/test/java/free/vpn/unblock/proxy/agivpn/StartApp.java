package free.vpn.unblock.proxy.agivpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import agivpn.backend.BackendServer;

import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the host's part of starting the app under Robolectric. It starts
 * the backend stand-in, creates the application, launches the launcher activity, follows it to the
 * main screen and prints what the screen shows; a screenshot goes to target/main-screen.png where
 * native graphics draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppHost.startBackend(AppHost.appKey());
        try {
            MainActivity main = AppHost.launch();
            AppHost.runUntil(() -> VpnLinkManager.getInstance().mServerState >= 3, 20_000);
            View root = main.getWindow().getDecorView();
            System.out.println("Main screen shows: " + AppHost.visibleTexts(root));
            try {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/main-screen.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + file.getAbsolutePath());
            } catch (Throwable e) {
                System.out.println("No screenshot on this machine: " + e);
            }
        } finally {
            backend.stop();
        }
    }
}
