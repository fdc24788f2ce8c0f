/*
 * Shows the location permission explanation layout and closes on either the OK button or the back
 * gesture, returning RESULT_OK in both cases, so the caller cannot tell which one dismissed it.
 */
package com.dalteria.ppm.my.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.ppm.my.R;

public class LocationPermissionActivity extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_permission_dialog);


		// Registered with the dispatcher so back sets the same result before finishing instead of
		// leaving the default RESULT_CANCELED.
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				setResult(Activity.RESULT_OK);

				finish();
			}
		});

		Button okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);

				finish();
			}
		});
	}

}
