/*
 * Runs the app by hand under Robolectric and prints every visible text of the screens it reaches.
 * It resolves and builds the launcher activity from the package's launch intent. When an email
 * property is set, it fills in and submits the login form. It then waits on the main looper for
 * either a started activity or a dialog that is not a progress dialog. On success it builds the
 * next activity, prints it, and lists each group and child of the drawer adapter.
 */
package start;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.DrawerAdapter;
import support.AppTestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the stub server, then the launcher activity under Robolectric, and
 * what its screen shows. With -Demail=... -Dpassword=... it logs in and shows the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Server replacement: " + AppTestSupport.startServer().baseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so its window holds the
        // laid-out screen.
        Activity first = Robolectric.buildActivity(classOf(launch), launch).setup().get();
        show(first);
        String email = System.getProperty("email");
        if (email == null)
            return;
        ((EditText) first.findViewById(R.id.email)).setText(email);
        ((EditText) first.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        first.findViewById(R.id.btn_login).performClick();
        // A one-element array lets the lambda keep the intent it found, since
        // getNextStartedActivity removes it from Robolectric's queue.
        Intent[] next = new Intent[1];
        AppTestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        if (next[0] == null) {
            System.out.print("Login refused:\n" + AppTestSupport.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            return;
        }
        Activity main = Robolectric.buildActivity(classOf(next[0]), next[0]).setup().get();
        // A condition that is always true idles the main looper once, so work posted by the new
        // activity runs before printing.
        AppTestSupport.await(() -> true);
        show(main);
        System.out.println("--- drawer menu ---");
        // The adapter is read from a static field of FragmentDrawer that the drawer set while the
        // activity was built.
        DrawerAdapter menu = FragmentDrawer.adapter;
        for (int group = 0; group < menu.getGroupCount(); group++) {
            System.out.println(menu.getGroup(group));
            for (int child = 0; child < menu.getChildrenCount(group); child++)
                System.out.println("  " + menu.getChild(group, child));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The intent needs an explicit component; its class name is loaded and cast unchecked to
        // an Activity class.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.print(AppTestSupport.describe(activity.getWindow().getDecorView()));
    }
}
