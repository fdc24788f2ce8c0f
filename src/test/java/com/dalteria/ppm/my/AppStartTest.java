/*
 * Checks a cold start under Robolectric: the application has opened the message database, the
 * launcher intent targets LoginActivity, and its login button stays disabled while only an email
 * is typed.
 */
package com.dalteria.ppm.my;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Message;
import com.dalteria.ppm.my.model.MessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensDatabaseAndLauncherShowsLogin() {
        // PPMApplication.onCreate has run: the MESSAGE table exists and takes a row.
        MessageDao dao = PPMApplication.getDaoSession().getMessageDao();
        // insertOrReplace with key 7 overwrites any row already holding that id, so the insert
        // cannot fail on a duplicate.
        dao.insertOrReplace(new Message(7L, "https://service.example/m/7", "Hello", 1700000000L, "new"));
        assertEquals("Hello", dao.load(7L).getTitle());

        // Resolved from the manifest's launcher entry, so this checks the declared entry screen
        // rather than a chosen class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume so its views exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText email = login.findViewById(R.id.email);
        Button button = login.findViewById(R.id.btn_login);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertFalse(button.isEnabled());
        email.setText("someone@example.com");
        assertFalse(button.isEnabled());
    }
}
