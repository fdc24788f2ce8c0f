/*
 * Shows the signed-in user's stored profile as a list of label and value rows, and offers a logout
 * button. On creation the layout is inflated, the activity title is set, and the stored profile is
 * read and turned into rows for a RecyclerView. Logout removes the push tags tied to the user and
 * their roles, then wipes the stored session, the scan lists and the cached messages. It then
 * resets the drawer to its first item and opens the login screen. Both paths read the same profile
 * from PreferenceStore.
 */
package app.screens;

import app.util.ExternalUserIdHelper;
import app.util.PreferenceStore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;
import com.dalteria.ppm.my.model.Roles;
import com.dalteria.ppm.my.model.UserProfile;
import com.dalteria.ppm.my.model.Usermeta;
import com.onesignal.OneSignal;

import data.MessageRepository;
import info.InfoRow;
import info.InfoRowAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileFragment extends Fragment {

    private RecyclerView profileList;
    private Button logoutButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        ((MainActivity) getActivity()).setMainTitle(getString(R.string.user_profile));
        profileList = rootView.findViewById(R.id.user_profile_list);
        logoutButton = rootView.findViewById(R.id.logout);

        // The profile is read again when the button is clicked rather than kept from loadProfile,
        // and the tags are removed before the session and lists are cleared below.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UserProfile profile = PreferenceStore.getUserProfile();

                // With no stored profile the tag removal is skipped, but every clearing step below
                // still runs.
                if (profile != null) {
                    // The user tag is "user_" plus the profile id, so id 42 gives "user_42".
                    OneSignal.deleteTag("user_" + profile.getId());
                    ExternalUserIdHelper.removeExternalUserId();

                    // One tag is deleted per role, named exactly as the role.
                    for (Roles role : profile.getRoles()) {
                        OneSignal.deleteTag(role.getName());
                    }
                }

                PreferenceStore.clearUserSession();
                PreferenceStore.clearScanList();
                PreferenceStore.clearParkingScanList();
                // Stored messages are deleted from the database, and the in-memory message cache
                // is emptied right after.
                PPMApplication.getDaoSession().getMessageDao().deleteAll();
                MessageRepository.clearCache();
                // Resets the drawer selection to its first entry before leaving.
                FragmentDrawer.adapter.selectItem(0);
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // CLEAR_TOP finishes any activities above an existing LoginActivity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        loadProfile();

        return rootView;
    }


    private void loadProfile() {
        UserProfile profile = PreferenceStore.getUserProfile();
        //Load profile data
        showProfile(profile);
    }

    /**
     * Treats the birthdate as whole seconds since the epoch, scales it to milliseconds and formats
     * it as day/month/year in the default time zone; with a UTC zone "86400" gives 02/01/1970.
     * Null, empty or non-numeric input returns null, because the parse failure is caught and
     * leaves date null.
     */
    private String formatBirthdate(String birthdate) {

        if (birthdate != null && !birthdate.isEmpty()) {
            Date date = null;
            try {
                date = new Date(Long.parseLong(birthdate) * 1000);
            } catch (Exception ex) {

            }
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            if (date != null) {
                return dateFormat.format(date);
            }
        }
        return null;
    }

    /**
     * A null profile leaves every value as an empty string, so the labels still show, each with a
     * blank value.
     */
    private void showProfile(UserProfile profile) {

        String[] profileLabels = getResources().getStringArray(R.array.user_profile_labels);
        // Values line up with the labels by index: first name, last name, badge number, email,
        // telephone, gender, birthdate. The label array must have no more than seven entries,
        // since each label index reads this array.
        String[] profileValues = {"", "", "", "", "", "", ""};

        if (profile != null) {
            List<Usermeta> usermetas = profile.getUsermeta();
            // Metadata is flattened into key to value; when a key repeats the last entry wins, and
            // a missing "badge-number" leaves that row's value null.
            Map<String, String> metaMap = new HashMap<>();

            for (Usermeta usermeta : usermetas) {
                metaMap.put(usermeta.getMeta_key(), usermeta.getMeta_value());
            }
            profileValues = new String[]{
                    profile.getFirstname(),
                    profile.getLastname(),
                    metaMap.get("badge-number"),
                    profile.getEmail(),
                    profile.getTelephone(),
                    profile.getGender(),
                    formatBirthdate(profile.getBirthdate())
            };

        }

        List<InfoRow> userProfile = new ArrayList<>();
        for (int i = 0; i < profileLabels.length; i++) {
            InfoRow item = new InfoRow();
            item.setLabel(profileLabels[i]);
            item.setValue(profileValues[i]);
            userProfile.add(item);
        }

        // A new layout manager and adapter are set on every call, replacing any earlier ones.
        profileList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        profileList.setLayoutManager(layoutManager);

        profileList.setItemAnimator(new DefaultItemAnimator());
        InfoRowAdapter adapter = new InfoRowAdapter(getContext(), userProfile,
                R.layout.user_profile_row);
        profileList.setAdapter(adapter);
    }

}
