package support;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.ApiClient;
import api.ApiService;
import app.util.PreferenceStore;

import com.dalteria.ppm.my.DTO.UserMeResponse;
import com.google.gson.Gson;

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
