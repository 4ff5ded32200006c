/*
 * Stand-in for the device's host app (Jetty inside an Android app). Under Robolectric it starts
 * Jetty with a WebAppContext on src/main/webapp, hands the application Context to the webapp as
 * servlet-context attribute "org.mortbay.ijetty.context", registers the browser app stand-in
 * (BrowserApp) and starts the auth gateway stand-in (AuthGateway). Robolectric sets Android up only
 * through its JUnit runner, so main runs serve() with JUnitCore; it serves on port 8080 until killed.
 */
package jp.co.velralio.isdk.browserservlet;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceHost {
    static final int PORT = 8080;

    /** The running auth gateway stand-in. */
    static HttpsServer gateway;

    public static void main(String[] args) {
        JUnitCore.main(DeviceHost.class.getName());
    }

    @Test
    public void serve() throws Exception {
        start(RuntimeEnvironment.getApplication(), PORT).join();
    }

    /** Brings up the device on the port (0: a free one) and returns its running Jetty. */
    static Server start(Context context, int port) throws Exception {
        BrowserApp.register(context);
        gateway = AuthGateway.start();
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setClassLoader(new WebAppClassLoader(DeviceHost.class.getClassLoader(), webapp));
        webapp.setAttribute("org.mortbay.ijetty.context", context);
        Server server = new Server(port);
        server.setHandler(webapp);
        server.start();
        return server;
    }
}
