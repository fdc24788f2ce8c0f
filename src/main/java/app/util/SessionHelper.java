package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.DTO.ErrorResponse;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;
import com.dalteria.ppm.my.model.Roles;
import com.dalteria.ppm.my.model.UserProfile;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import java.io.IOException;

import data.MessageRepository;
import retrofit2.Response;

/**
 * Server error replies and the end of a session.
 */
public class SessionHelper {

    /** Reads the {"error": "..."} body of a failed reply; an unreadable body gives a null error. */
    public static ErrorResponse parseErrorResponse(Response<?> response) {
        try {
            return new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
        } catch (IOException e) {
            return new ErrorResponse();
        }
    }

    /** Shows the HTML error text with clickable links. */
    public static void showErrorDialog(Context context, String error) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(HtmlUtils.fromHtml(error))
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Removes the push tags and external id, the stored session, scan lists and messages, and
     * opens the login screen.
     */
    public static void logout(Context context) {
        UserProfile profile = PreferenceStore.getUserProfile();
        if (profile != null) {
            OneSignal.deleteTag("user_" + profile.getId());
            ExternalUserIdHelper.removeExternalUserId();
            for (Roles role : profile.getRoles()) {
                OneSignal.deleteTag(role.getName());
            }
        }

        PreferenceStore.clearUserSession();
        PreferenceStore.clearScanList();
        PreferenceStore.clearParkingScanList();
        PPMApplication.getDaoSession().getMessageDao().deleteAll();
        MessageRepository.clearCache();
        // The drawer adapter exists only once MainActivity has been shown.
        if (FragmentDrawer.adapter != null)
            FragmentDrawer.adapter.selectItem(0);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
