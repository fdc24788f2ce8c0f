/*
 * Checks under Robolectric that LocationPermissionActivity finishes with RESULT_OK both when the
 * user taps the OK view and when the user presses Back, so a caller waiting on its result gets the
 * same code either way.
 */
package com.dalteria.ppm.my.info;

import android.app.Activity;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LocationPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionActivityTest {

    @Test
    public void okAndBackBothFinishWithResultOk() {
        LocationPermissionActivity ok = Robolectric.buildActivity(LocationPermissionActivity.class).setup().get();
        ok.findViewById(R.id.ok).performClick();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());

        // Each path builds its own activity, because the first one is already finishing once OK
        // has been clicked.
        LocationPermissionActivity back = Robolectric.buildActivity(LocationPermissionActivity.class).setup().get();
        back.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
    }
}
