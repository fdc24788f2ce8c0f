/*
 * Signs a user in with two chained Retrofit calls: login sends the email and password and stores
 * the returned access token, then fetchUserProfile loads the current user, tags the OneSignal
 * device with the user id and role names, stores the profile as JSON and replaces this screen with
 * MainActivity. A single ProgressDialog field spans both calls; login shows it and each ending
 * path of either call dismisses it. Errors arrive as an error string in the body or as a parsed
 * error body and are shown in an HTML dialog with clickable links, while other failures show a
 * toast. The login button is enabled only while both fields hold non-blank text, and taps without
 * a network only show a toast.
 */
package com.dalteria.ppm.my.activity;

import api.ApiClient;
import api.ApiService;
import app.util.ConnectivityHelper;
import app.util.ExternalUserIdHelper;
import app.util.HtmlUtils;
import app.util.PreferenceStore;
import app.util.SessionHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.dalteria.ppm.my.DTO.ErrorResponse;
import com.dalteria.ppm.my.DTO.LoginResponse;
import com.dalteria.ppm.my.DTO.UserMeResponse;
import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Roles;
import com.dalteria.ppm.my.model.UserProfile;
import com.onesignal.OneSignal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login Activity
 */
public class LoginActivity extends AppCompatActivity {

    EditText emailField, passwordField;
    Button loginButton;

    ProgressDialog progressDialog;

    /**
     * Enabled state and alpha move together, so a disabled button is drawn at 70% opacity.
     */
    private void updateLoginButtonState() {
        if (isFieldFilled(emailField) && isFieldFilled(passwordField)) {
            loginButton.setEnabled(true);
            loginButton.setAlpha(1.0f);
        } else {
            loginButton.setEnabled(false);
            loginButton.setAlpha(0.7f);
        }
    }

    private boolean isFieldFilled(EditText editText) {
        // Trims first, so whitespace-only input counts as empty: "  " has length 0 after trimming
        // and keeps the button disabled.
        return editText.getText().toString().trim().length() >= 1;
    }


    private void login() {
        // Indeterminate and cancelable; cancelling hides the dialog but does not cancel the queued
        // request.
        progressDialog = ProgressDialog.show(LoginActivity.this,
                getString(R.string.app_name), getString(R.string.loading), true, true);


        ApiService apiService = ApiClient.createService(ApiService.class);

        Call<LoginResponse> call = apiService.login(emailField.getText().toString(),
                passwordField.getText().toString());


        call.enqueue(new Callback<LoginResponse>() {

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                progressDialog.dismiss();

                // Network or conversion failures land here; the dialog is closed before the toast.
                Log.d("onFailure", t.toString());

                Toast.makeText(LoginActivity.this,
                        getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    // The dialog stays open on this branch; fetchUserProfile dismisses it when its
                    // own request finishes.
                    if (response.body().getUserAccessToken() != null) {
                        // Store user access token
                        PreferenceStore.putString("USER_ACCESSTOKEN", response.body().getUserAccessToken());

                        // Fetch user profile
                        fetchUserProfile();

                    } else if (response.body().getError() != null) {
                        progressDialog.dismiss();

                        showErrorDialog(response.body().getError());

                    } else {
                        progressDialog.dismiss();

                        Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                } else if (response.errorBody() != null) {
                    progressDialog.dismiss();

                    // Non-2xx replies with a body are decoded by SessionHelper into an
                    // ErrorResponse whose error text is shown.
                    ErrorResponse errorResponse = SessionHelper.parseErrorResponse(response);

                    showErrorDialog(errorResponse.getError());

                } else {
                    progressDialog.dismiss();

                    Toast.makeText(LoginActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /** Show an error dialog with the specified HTML error message. */
    private void showErrorDialog(String error) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        // The error string is treated as HTML, so markup and links in server messages are
        // rendered.
        alertDialogBuilder.setMessage(HtmlUtils.fromHtml(error));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        // The message TextView exists only once the dialog is shown, so enabling link taps has to
        // come after show().
        alertDialog.show();

        ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }


    /** Load the logged-in user's profile, register its OneSignal tags and open the main screen. */
    private void fetchUserProfile() {

        ApiService apiService = ApiClient.createService(ApiService.class);

        Call<UserMeResponse> call = apiService.getCurrentUser();

        call.enqueue(new Callback<UserMeResponse>() {

            @Override
            public void onFailure(Call<UserMeResponse> call, Throwable t) {
                progressDialog.dismiss();

                Log.d("onFailure", t.toString());

                Toast.makeText(LoginActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<UserMeResponse> call, Response<UserMeResponse> response) {

                // Dismissed before any branching, so every outcome below ends with the dialog
                // closed.
                progressDialog.dismiss();


                if (response.isSuccessful()) {

                    UserProfile userProfile = response.body().getData();

                    if (userProfile != null) {
                        // Add user id

                        OneSignal.sendTag("user_" + userProfile.getId(), "true");
                        // The same user id is also registered as the external user id, next to the
                        // user_<id> tag sent above.
                        ExternalUserIdHelper.setExternalUserId(userProfile.getId());

                        // Each role name becomes its own tag with value "true"; an empty role list
                        // sends none.
                        for (Roles role : userProfile.getRoles()) {
                            OneSignal.sendTag(role.getName(), "true");
                        }


                        // Store user profile

                        PreferenceStore.putString("USER_PROFILE",
                                new Gson().toJson(userProfile));

                        // Finishing before starting MainActivity takes the login screen off the
                        // back stack, so back from the main screen does not return here.
                        finish();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);

                        return;

                    } else if (response.body().getError() != null) {
                        showErrorDialog(response.body().getError());

                        return;
                    }

                } else if (response.errorBody() != null) {

                    ErrorResponse errorResponse = SessionHelper.parseErrorResponse(response);

                    showErrorDialog(errorResponse.getError());

                    return;
                }

                // Reached when a successful reply has neither a profile nor an error, or when an
                // unsuccessful reply has no error body.
                Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This will not allow anyone to take screenshot of your screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_login);


        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Set standard action bar
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Set main title
        TextView toolbarTitle = findViewById(R.id.main_title);
        toolbarTitle.setText(getString(R.string.title_activity_login));


        // Fields and button are looked up before the listeners below, which read them through
        // updateLoginButtonState.
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);

        loginButton = findViewById(R.id.btn_login);

        // Text changed listener for emailField
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit of either field.
                updateLoginButtonState();
            }
        });

        // Text changed listener for passwordField
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection no request is made and the progress dialog is never shown.
                if (ConnectivityHelper.isNetworkAvailable(LoginActivity.this)) {
                    login();
                } else {
                    Toast.makeText(PPMApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}
