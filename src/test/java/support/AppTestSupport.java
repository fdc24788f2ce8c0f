package support;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import api.ApiClient;
import api.ApiService;
import app.util.PreferenceStore;

import com.dalteria.ppm.my.DTO.UserMeResponse;
import com.dalteria.ppm.my.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the start: the stub server, waiting on the main looper, a logged-in user. */
public final class AppTestSupport {
    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts a fresh stub server (its data reloaded) and points the app's API client at it. */
    public static StubServer startServer() throws Exception {
        if (server != null)
            server.stop();
        server = StubServer.start(0);
        System.setProperty("ppm.api.baseUrl", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached on the main looper");
            Thread.sleep(20);
        }
    }

    /** Points the app at a port that takes requests and answers none; closing the socket fails them. */
    public static ServerSocket holdRequests() throws IOException {
        ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("ppm.api.baseUrl", "http://127.0.0.1:" + held.getLocalPort() + "/api/v2/");
        return held;
    }

    /** Runs the main looper for the given real time, while answers come in. */
    public static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the screen shown for Home, through the drawer's first group. */
    public static void openHome(Activity main) {
        ((ExpandableListView) main.findViewById(R.id.expandableListView)).expandGroup(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Logs in against the stub server as LoginActivity does: token, then the stored profile. */
    public static void logIn(String email, String password) throws Exception {
        ApiService api = ApiClient.createService(ApiService.class);
        PreferenceStore.putString("USER_ACCESSTOKEN", api.login(email, password).execute().body().getUserAccessToken());
        UserMeResponse me = ApiClient.createService(ApiService.class).getCurrentUser().execute().body();
        PreferenceStore.putString("USER_PROFILE", new Gson().toJson(me.getData()));
    }

    /** The texts a person sees on the screen, one view a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(view.getClass().getSimpleName()).append(": \"").append(text.getText()).append('"');
            if (text.getHint() != null)
                out.append(" hint \"").append(text.getHint()).append('"');
            out.append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
