/*
 * Shows an info screen with the app version, the device name and an account-deletion entry, and
 * lets an unnamed device register a name with the backend. Tapping the device-name row opens a
 * dialog whose OK button calls registerDevice. On success that calls fetchDeviceInfo, which stores
 * the returned DeviceInfo as JSON, starts or stops background location tracking through a short
 * binding to BackgroundLocationService, and swaps in a fresh InfoFragment so the list is rebuilt.
 * onCreate must fill packageInfo and onCreateView must load deviceInfo before buildInfoItems runs,
 * because the rows and the click handling depend on both.
 */
package app.screens;

import app.util.PreferenceStore;
import info.InfoItem;
import info.InfoAdapter;
import com.google.gson.Gson;
import app.util.ConnectivityHelper;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.widget.ItemClickSupport;
import api.ApiClient;
import api.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.DTO.DeviceInfoResponse;
import com.dalteria.ppm.my.DTO.RegisterDeviceResponse;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.deleteaccount.DeleteAccountActivity;
import com.dalteria.ppm.my.model.DeviceInfo;
import com.dalteria.ppm.my.utils.geolocation.BackgroundLocationService;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment {
    private RecyclerView infoList;
    /**
     * Rows handed to InfoAdapter; buildInfoItems adds them in a fixed order, so an index here is
     * the position used by the click switch in setupList.
     */
    private List<InfoItem> items = new ArrayList<InfoItem>();
    /**
     * Filled in onCreate; stays null if the package lookup throws.
     */
    private PackageInfo packageInfo;
    /**
     * Read from PreferenceStore in onCreateView; null when nothing is stored, which makes the
     * device-name row show the insert prompt and keeps it tappable.
     */
    private DeviceInfo deviceInfo;
    private ImageView logoView;
    private TextView copyrightView;
    /**
     * Set by the binder callbacks in startLocationTracking and stopLocationTracking, and cleared
     * when the service disconnects.
     */
    public BackgroundLocationService locationService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            if (className.getClassName().endsWith("BackgroundLocationService")) {
                BackgroundLocationService.LocalBinder binder = (BackgroundLocationService.LocalBinder) iBinder;
                locationService = binder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (componentName.getClassName().equals("BackgroundLocationService"))
                locationService = null;
        }
    };

    /**
     * Sends the typed name to the backend behind a progress dialog. Any HTTP response closes both
     * the progress dialog and the name dialog. A successful response with data goes on to
     * fetchDeviceInfo, while one without data shows the server's error text.
     */
    private void registerDevice(String deviceName, final AlertDialog dialog) {
        // The two trailing true arguments make the progress dialog indeterminate and cancelable.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(),
                getString(R.string.app_name),
                getString(R.string.loading),
                true,
                true);

        ApiService api = ApiClient.createService(ApiService.class);
        Call<RegisterDeviceResponse> request = api.registerDevice(deviceName);

        request.enqueue(new Callback<RegisterDeviceResponse>() {
            @Override
            public void onResponse(Call<RegisterDeviceResponse> call, Response<RegisterDeviceResponse> response) {
                dialog.dismiss();
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    if (response.body().getData() != null)
                        fetchDeviceInfo();
                    else
                        Toast.makeText(getContext(), response.body().getError(), Toast.LENGTH_SHORT).show();
                } else {
                    // A non-2xx status gets a generic error toast and does not go on to
                    // fetchDeviceInfo.
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<RegisterDeviceResponse> call, Throwable e) {
                // On a network failure only the progress dialog closes, so the name dialog stays
                // open and the user can press OK again.
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches this device's info and mirrors it into preferences and the location service, then
     * reloads the screen by replacing the fragment.
     */
    private void fetchDeviceInfo() {
        ApiService api = ApiClient.createService(ApiService.class);
        Call<DeviceInfoResponse> request = api.getDeviceInfo();

        request.enqueue(new Callback<DeviceInfoResponse>() {
            @Override
            public void onFailure(Call<DeviceInfoResponse> call, Throwable e) {
                // The callback can arrive after the fragment has left its activity, and getString
                // needs an attached fragment, so late results are dropped.
                if (!isAdded())
                    return;
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<DeviceInfoResponse> call, Response<DeviceInfoResponse> response) {
                if (!isAdded())
                    return;
                if (response.isSuccessful()) {
                    if (response.body().getData() != null) {
                        DeviceInfo info = response.body().getData();
                        // Serialized with Gson so the whole DeviceInfo object can be stored as one
                        // preference string.
                        PreferenceStore.putString("DEVICE_INFO", new Gson().toJson(info));
                        // attivo solo se isLocalizable = 1
                        if (info.getIsLocalizable() == 1) {
                            InfoFragment.this.startLocationTracking();
                        }
                    } else {
                        // No data means the device has no info on the server, so both the stored
                        // copy and tracking are cleared.
                        PreferenceStore.removeValue("DEVICE_INFO");
                        InfoFragment.this.stopLocationTracking();
                    }

                    // Replacing this fragment with a new instance in R.id.frame reruns
                    // onCreateView, which rereads the device info and rebuilds the rows. This
                    // happens only on a successful HTTP response; other responses change nothing
                    // and show nothing.
                    InfoFragment fragment = new InfoFragment();
                    final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame, fragment);
                    transaction.commit();
                }
            }
        });

    }

    /**
     * The order sets the positions 0 (version), 1 (device name) and 2 (delete account), and the
     * click switch in setupList relies on these.
     */
    private void buildInfoItems() {
        InfoItem infoItem = new InfoItem(getString(R.string.version), packageInfo.versionName);
        this.items.add(infoItem);

        // With deviceInfo null, or a stored name of "", the row shows the insert prompt; otherwise
        // it shows the stored name.
        String deviceName = deviceInfo == null || deviceInfo.getDeviceName().isEmpty() ? getString(R.string.insert) : deviceInfo.getDeviceName();
        InfoItem item = new InfoItem(getString(R.string.device_name), deviceName);
        this.items.add(item);

        // An empty value, because this row is only a tappable label.
        InfoItem deleteAccountItem = new InfoItem(getString(R.string.title_delete_account), "");
        this.items.add(deleteAccountItem);
    }

    /**
     * Attaches a vertical list with dividers to the rows built by buildInfoItems, and routes row
     * taps through ItemClickSupport.
     */
    private void setupList() {
        InfoFragment.this.infoList.setHasFixedSize(false);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(InfoFragment.this.getContext());
        InfoFragment.this.infoList.setLayoutManager(mLayoutManager);

        InfoFragment.this.infoList.setItemAnimator(new DefaultItemAnimator());
        InfoFragment.this.infoList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        InfoAdapter adapter = new InfoAdapter(InfoFragment.this.items);
        InfoFragment.this.infoList.setAdapter(adapter);

        ItemClickSupport.addTo(InfoFragment.this.infoList).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Handler handler = new Handler();

                // The action runs 250 ms after the tap. Position 0 (version) has no case, so
                // tapping it does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (position) {
                            case 1: // Nome dispositivo
                                // Only a device without a name can open the dialog; once a name is
                                // stored, tapping the row does nothing.
                                if (deviceInfo == null || deviceInfo.getDeviceName().isEmpty())
                                    showDeviceNameDialog();
                                break;
                            case 2: // Cancellazione account
                                final Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
                                startActivity(intent);
                        }
                    }
                }, 250);
            }
        });

    }

    /**
     * Builds the name-entry dialog from R.layout.alert_device_name. The OK button is rewired after
     * show() so that pressing it no longer closes the dialog by itself.
     */
    private void showDeviceNameDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_device_name, null);
        final EditText nameInput = view.findViewById(R.id.device_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // An empty listener is still needed so that the dialog creates a positive
                    // button for getButton to return.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after show(). Setting a View listener directly
        // replaces the dialog's own handler, which would otherwise dismiss the dialog on every
        // press.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored and the dialog stays open.
                if (nameInput.getText() == null || nameInput.getText().toString().isEmpty())
                    return;

                String deviceName = nameInput.getText().toString();
                // Without a network the dialog stays open and a toast explains why.
                if (ConnectivityHelper.isNetworkAvailable(getContext()))
                    registerDevice(deviceName, dialog);
                else
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts BackgroundLocationService, then binds with BIND_AUTO_CREATE only long enough to get
     * the LocalBinder and call startTracking, after which the callback unbinds itself.
     */
    public void startLocationTracking() {
        // Captured once so that the unbind in the callback uses the same context as the bind, even
        // if getContext changes later.
        final Context context = getContext();
        Intent serviceIntent = new Intent(getContext(), BackgroundLocationService.class);
        getContext().startService(serviceIntent);
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                if (className.getClassName().endsWith("BackgroundLocationService")) {
                    BackgroundLocationService.LocalBinder binder = (BackgroundLocationService.LocalBinder) iBinder;
                    locationService = binder.getService();
                    locationService.startTracking();
                    // The service was started above and keeps running; the binding was needed
                    // only for this call.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clears the shared reference when the service process goes away.
                if (componentName.getClassName().endsWith("BackgroundLocationService"))
                    locationService = null;
            }
        };

        // usa il Binder per lavorare sul servizio
        getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same start, bind and unbind sequence as startLocationTracking, but calls stopTracking on the
     * service.
     */
    public void stopLocationTracking() {
        final Context context = getContext();
        Intent serviceIntent = new Intent(getContext(), BackgroundLocationService.class);
        getContext().startService(serviceIntent);
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                if (className.getClassName().endsWith("BackgroundLocationService")) {
                    BackgroundLocationService.LocalBinder binder = (BackgroundLocationService.LocalBinder) iBinder;
                    locationService = binder.getService();
                    locationService.stopTracking();
                    // The service was started above and keeps running; the binding was needed
                    // only for this call.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                if (componentName.getClassName().endsWith("BackgroundLocationService"))
                    locationService = null;
            }
        };

        // usa il Binder per lavorare sul servizio
        getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags 0 request only the basic package info, which includes versionName for the version
        // row.
        PackageManager manager = getContext().getPackageManager();
        packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so packageInfo stays null.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        ((MainActivity) getActivity()).setMainTitle(getString(R.string.info_menu));

        this.infoList = view.findViewById(R.id.info_list);
        this.copyrightView = view.findViewById(R.id.copyright);
        this.copyrightView.setText(String.format(getString(R.string.copyright), "2018"));
        // logo
        this.logoView = view.findViewById(R.id.logo);
        // Tapping the logo opens the site URL from resources in whatever app handles ACTION_VIEW.
        this.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.dalteria_site);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // Loaded before buildInfoItems because the device-name row and its tap rule both depend on
        // it.
        deviceInfo = PreferenceStore.getDeviceInfo();

        buildInfoItems();
        setupList();

        return view;
    }

}
