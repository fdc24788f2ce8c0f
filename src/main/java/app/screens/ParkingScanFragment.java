/*
 * Reads a vehicle licence plate from the back camera with on-device text recognition, lets the
 * user choose a parking zone, and submits a parking check with the last known location, then shows
 * the result in a dialog and keeps a history of checks. onAttach gets the location service, and
 * onCreateView wires up the views, loads cached zones and stored history, and asks for
 * permissions. onResume and the permission callback build the camera source and register for
 * location updates, and the surface callbacks start and stop the camera. A recognized plate fills
 * the text field and stops the camera until Try again restarts it. The check button validates the
 * form, sends the scan, and prepends the result to the persisted history list that the bottom
 * sheet shows.
 */
package app.screens;

import app.adapters.ParkingListAdapter;
import app.adapters.ScanHistoryAdapter;
import app.scans.ParkingScanCallback;
import app.scans.ParkingScanClient;
import app.util.ConnectivityHelper;
import app.util.PermissionHelper;
import app.util.PreferenceStore;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.widget.ItemClickSupport;
import app.zones.ZoneCallback;
import app.zones.ZoneClient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.model.Parking;
import com.dalteria.ppm.my.model.ParkingScan;
import com.dalteria.ppm.my.model.Zone;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own location listener, camera surface callback, text-detection processor and
 * touch listener, so all four kinds of callback read and write the same fields, chiefly
 * cameraSource, surfaceHolder, lastLocation and the history list.
 */
public class ParkingScanFragment extends Fragment implements LocationListener, SurfaceHolder.Callback, Detector.Processor<TextBlock>, View.OnTouchListener {

    private View rootView;
    private EditText resultText;
    private TextView noScanView;

    private Button tryAgainButton;
    private Button checkButton;

    private LocationManager locationManager;
    /**
     * Null until a fix arrives or a cached one is read after permission is granted; while it is
     * null the check button sends null latitude and longitude.
     */
    Location lastLocation;

    /**
     * Both players are created prepared in onCreateView, prepared again after each stop in onPause
     * and onStop, and released in onDestroy.
     */
    private MediaPlayer successSound;
    private MediaPlayer errorSound;

    /**
     * Rebuilt in onResume and after a camera grant, and stays null until the camera permission is
     * held and the recognizer is operational; the surface callbacks, the Try again button and a
     * successful detection all start or stop it.
     */
    private CameraSource cameraSource;
    private SurfaceView cameraPreview;
    private SurfaceHolder surfaceHolder;
    private FrameLayout cameraContainer;
    private ScrollView editTextContainer;
    private MaterialSpinner zoneSpinner;
    private List<Zone> zones = new ArrayList<>();
    /**
     * Maps spinner position to zone id, filled by populateZoneSpinner and read by the check button
     * with the selected position.
     */
    private HashMap<Integer, Long> zoneIds = new HashMap<>();
    private TextView emptyZoneError;
    private RecyclerView parkingList;

    /**
     * Both provider fields are filled in onAttach; the lookup is repeated elsewhere only when
     * bestProvider is still null.
     */
    private String bestProvider;
    private List<String> providers;

    /**
     * Newest scan first; the history adapter holds this same list object, so inserting at index 0
     * and notifying the adapter updates the visible list, and the whole list is saved under
     * "PARKING_SCAN_LIST".
     */
    private List<ParkingScan> parkingScans = new ArrayList<>();
    private RecyclerView lastScanList;
    private ScanHistoryAdapter scanAdapter;
    private TextView lastScanView;

    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheet;


    public ParkingScanFragment(){
        // A retained instance keeps these fields, such as the history list and camera source, when
        // the hosting activity is re-created, while onCreateView inflates and binds new views each
        // time.
        setRetainInstance(true);
    }

    /**
     * Needs lastScanList and noScanView to be assigned first. The stored list replaces
     * parkingScans and the list is made visible only when it has entries; with no stored value the
     * empty list and the layout's default visibility stay.
     */
    private void loadLastScans() {

        if(PreferenceStore.getString("PARKING_SCAN_LIST") != null){

            // The TypeToken carries the generic element type, so Gson builds ParkingScan objects
            // rather than plain maps.
            parkingScans = new Gson().fromJson(PreferenceStore.getString("PARKING_SCAN_LIST"), new TypeToken<List<ParkingScan>>(){}.getType());

            if(parkingScans.size() > 0){
                lastScanList.setVisibility(View.VISIBLE);
                noScanView.setVisibility(View.GONE);
            }
        }

        lastScanList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        lastScanList.setLayoutManager(layoutManager);
        lastScanList.setItemAnimator(new DefaultItemAnimator());
        lastScanList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        scanAdapter = new ScanHistoryAdapter(parkingScans);
        lastScanList.setAdapter(scanAdapter);

        // Tapping a history row reopens that scan's result with initial set to false, so no sound
        // plays.
        ItemClickSupport.addTo(lastScanList).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                // The dialog opens 250 ms after the tap; the row index is captured at tap time and
                // looked up in parkingScans when the delayed task runs.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showScanResult(parkingScans.get(position), false);
                    }
                }, 250);
            }
        });
    }

    /**
     * Sorts the given list in place, so the scan object that owns it keeps the new order, then
     * binds it to parkingList, which showScanResult must have pointed at the dialog's list
     * beforehand.
     */
    private void showLastParkings(List<Parking> parkings) {

        // most recent end date first
        Collections.sort(parkings, new Comparator<Parking>() {
            @Override
            public int compare(Parking p1, Parking p2) {
                // Comparing the second date to the first reverses natural order: for one parking
                // ending earlier and one ending later, the later one is listed first.
                return p2.getEndDate().compareTo(p1.getEndDate());
            }
        });

        parkingList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        parkingList.setLayoutManager(layoutManager);
        parkingList.setItemAnimator(new DefaultItemAnimator());

        ParkingListAdapter adapter = new ParkingListAdapter(getContext(), parkings);
        parkingList.setAdapter(adapter);
    }

    /**
     * Example: zones A with id 7 and B with id 9 give the names A and B and the map {1: 7, 2: 9},
     * so the check button resolves spinner position 2 to id 9.
     */
    private void populateZoneSpinner(){
        String[] items = new String[zones.size()];
        for (int i = 0; i < zones.size(); ++i) {
            // keyed by spinner position, which is offset by one
            zoneIds.put(i + 1, zones.get(i).getId());
            items[i] = zones.get(i).getName();
        }

        // The closed spinner uses the app's spinner_item row and the open list uses the platform's
        // default dropdown row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(adapter);
    }

    /**
     * Chooses message, card colour and sound from the scan_result string: the scanned-zone case
     * and the other-zone case both play the success sound with different colours, and every other
     * value plays the error sound. initial is true only for a fresh submission, so reopening from
     * history is silent.
     */
    private void showScanResult(ParkingScan parkingScan, boolean initial) {
        View scanResultView = getActivity().getLayoutInflater().inflate(R.layout.alert_result_parking_scan, null);
        CardView card = scanResultView.findViewById(R.id.card_feedback);
        TextView message = scanResultView.findViewById(R.id.message);
        TextView parkingInfo = scanResultView.findViewById(R.id.info_parking);
        parkingInfo.setText(getString(R.string.last_parkings) + " " +parkingScan.getScanned_license_plate());

        // The field is re-pointed at the list inside each new dialog, which is the list
        // showLastParkings fills.
        parkingList = scanResultView.findViewById(R.id.parking_list);

        // Lower-casing the result first means any letter case of the same value selects this
        // branch.
        if(parkingScan.getScan_result().toLowerCase().equals("active_for_scanned_zone")){
            message.setText(getString(R.string.active_for_scanned_zone));
            if(initial) successSound.start();
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            showLastParkings(parkingScan.getLast_parkings());
        }else if(parkingScan.getScan_result().toLowerCase().equals("active_for_another_zone")){
            message.setText(getString(R.string.active_for_another_zone));
            if(initial) successSound.start();
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.holo_orange_light));
            showLastParkings(parkingScan.getLast_parkings());
        }else{
            message.setText(getString(R.string.no_parkings));
            if(initial) errorSound.start();
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.amaranth));

            // Here the list is shown only when it exists and is not empty; otherwise the whole
            // info card is hidden so no empty list appears.
            if(parkingScan.getLast_parkings() != null && parkingScan.getLast_parkings().size() > 0){
                showLastParkings(parkingScan.getLast_parkings());
            }else{
                scanResultView.findViewById(R.id.card_info).setVisibility(View.GONE);
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.app_name))
                .setView(scanResultView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}});
        Dialog alert = dialogBuilder.create();
        // The dialog's attributes are copied, widened to the full screen width and applied after
        // show(), on the window of the dialog as shown.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alert.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.show();
        alert.getWindow().setAttributes(layoutParams);

    }

    /**
     * Uses a different result layout with both the info and history cards hidden, so only the
     * message shows on the error colour, and the error sound plays on every call.
     */
    private void showErrorDialog(String message){
        View scanResultView = getActivity().getLayoutInflater().inflate(R.layout.alert_result_scan, null);
        scanResultView.findViewById(R.id.card_info).setVisibility(View.GONE);
        scanResultView.findViewById(R.id.card_history).setVisibility(View.GONE);
        CardView card = scanResultView.findViewById(R.id.card_feedback);
        TextView messageView = scanResultView.findViewById(R.id.message);
        messageView.setText(message);
        card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.amaranth));
        errorSound.start();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.app_name))
                .setView(scanResultView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }});
        Dialog alert = dialogBuilder.create();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alert.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.show();
        alert.getWindow().setAttributes(layoutParams);
    }


    /**
     * OK runs the given listener, while Cancel has a null listener and only closes the dialog; the
     * permission flows use this to ask again.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * A plain titled message with one OK button, used to show validation errors from the check
     * button.
     */
    private void showMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Appends each failing check's message and returns a map with exactly one key: "ko" holding
     * the joined messages, or "ok" holding an empty string. Example: empty plate and no zone give
     * "ko" mapped to the two error strings joined with no separator; callers test only for the
     * "ko" key.
     */
    private Map validateInput(Spinner zoneSpinner, EditText plateInput){

        Map<String, String> validationResult = new HashMap<>();
        String message = "";

        if(plateInput.getText().toString().isEmpty()){
            message = message + getString(R.string.empty_plate_error);
        }

        if(zoneSpinner.getSelectedItem() == null){
            message = message + getString(R.string.empty_zone_error);
        }

        if(!message.isEmpty()){
            validationResult.put("ko", message);
        }else{
            validationResult.put("ok", message);
        }

        return validationResult;
    }

    private boolean hasCameraPermission() {
        return (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The timestamp is whole seconds, for example 12345678 ms divided by 1000 gives 12345. The
     * progress dialog is indeterminate and cancelable, and each callback closes it first.
     */
    private void submitParkingScan(Long zoneId, String licensePlate, Double lat, Double lng) {
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        new ParkingScanClient().submitScan(getContext(), licensePlate, zoneId,  (new Date().getTime() / 1000L), lat, lng, new ParkingScanCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                // The dialog is closed before the attachment check, so it closes even when the
                // fragment has been detached; getString needs an attached fragment, so the rest is
                // skipped then.
                if (!isAdded())
                    return;

                // A null message from the client falls back to the generic error text.
                if(message == null) message = getString(R.string.error);
                showErrorDialog(message);
            }

            @Override
            public void onSuccess(ParkingScan scanResult) {
                progressDialog.dismiss();

                // The list views, history and saved preference are updated whether or not the
                // fragment is attached; only the result dialog needs isAdded().
                lastScanList.setVisibility(View.VISIBLE);
                noScanView.setVisibility(View.GONE);

                if (isAdded())
                    showScanResult(scanResult, true);
                parkingScans.add(0, scanResult);
                scanAdapter.notifyItemInserted(0);
                // Saves the whole list under the key that loadLastScans reads when the view is
                // created again.
                PreferenceStore.putList("PARKING_SCAN_LIST", parkingScans);
            }
        });
    }

    private void requestCameraPermission() {
        // Request code 1 marks the camera request in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    private void requestLocationPermission() {
        // Request code 2 marks the location request; fine location comes first, so grantResults[0]
        // is its answer.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    /**
     * Width matches the container and height is double the container's: a 1080 by 600 container
     * gives a 1080 by 1200 preview. Measured sizes are zero before layout, which is why onResume
     * posts this call to rootView.
     */
    private void resizeCameraPreview() {
        getActivity().getWindowManager().getDefaultDisplay().getWidth();
        getActivity().getWindowManager().getDefaultDisplay().getHeight();

        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        params.width = cameraContainer.getMeasuredWidth();
        params.height = cameraContainer.getMeasuredHeight() * 2;
        cameraPreview.setLayoutParams(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players are stopped before release, and the camera is released only if one was ever
        // built.
        errorSound.stop();
        successSound.stop();
        errorSound.release();
        successSound.release();
        if(cameraSource != null){
            cameraSource.stop();
            cameraSource.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Collapses the sheet, hides the list and clears the saved history, then replaces this
            // fragment in R.id.frame with a new instance, so every field, including the in-memory
            // history, starts over empty.
            case R.id.action_clean:
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                lastScanList.setVisibility(View.GONE);
                noScanView.setVisibility(View.VISIBLE);
                PreferenceStore.clearParkingScanList();
                ParkingScanFragment fragment = new ParkingScanFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, fragment);
                transaction.commit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        errorSound.stop();
        successSound.stop();
        // A stopped player must be prepared again before the next start().
        try {
            errorSound.prepare();
            successSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The camera is stopped but not released, so onResume's release-and-rebuild covers the
        // next start.
        if(cameraSource != null){
            cameraSource.stop();
        }

        // Location updates are removed so no fixes arrive while paused; this is done only while
        // the location permission is held.
        if (PermissionHelper.hasLocationPermissions(getContext())) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Location result. A denial for which the system still allows a rationale opens a
            // confirm dialog that asks again; a grant, or a denial without rationale, takes the
            // else branch, where nothing happens unless the permission is now held.
            case 2:
                if (grantResults.length > 0) {
                    boolean fine = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (!fine && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showConfirmDialog(getString(R.string.need_permission_location), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                }
                            }
                        });
                    }else{
                        if (PermissionHelper.hasLocationPermissions(getContext())) {
                            // The provider lookup is redone only when onAttach left bestProvider
                            // null; passing false includes providers that are turned off.
                            if (bestProvider == null) {
                                Criteria criteria = new Criteria();
                                bestProvider = locationManager.getBestProvider(criteria, false);
                                providers = locationManager.getProviders(criteria, false);
                            }

                            // With a cached fix on the best provider only that provider is
                            // registered; otherwise every non-null provider is, each with a
                            // minimum of 60 * 1000 * 5 = 300000 ms between updates and no minimum
                            // distance.
                            if (locationManager.getLastKnownLocation(bestProvider) != null) {
                                locationManager.requestLocationUpdates(bestProvider, 60 * 1000 * 5, 0, this);
                            } else {
                                for (String current : providers) {
                                    if (current != null)
                                        locationManager.requestLocationUpdates(current, 60 * 1000 * 5, 0, this);
                                }
                            }

                            // Seeds lastLocation right away: the best provider's cached fix first,
                            // else the first provider in list order that has one; it stays null if
                            // none does.
                            lastLocation = locationManager.getLastKnownLocation(bestProvider);

                            if (lastLocation == null) {
                                for (String current : providers) {
                                    lastLocation = locationManager.getLastKnownLocation(current);
                                    if (lastLocation != null) {
                                        break;
                                    }
                                }
                            }

                            // When location services are off, OK opens the system location
                            // settings and Cancel just closes the prompt.
                            if (!ConnectivityHelper.isLocationEnabled(getContext())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(getString(R.string.alert_text_localization));
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                                        dialog.dismiss();
                                    }
                                });

                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }
                break;

            // Camera result. A denial for which a rationale is allowed offers a confirm dialog
            // that requests code 1 again; any other denial ends here.
            case 1:
                if (grantResults.length > 0) {
                    boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (!cameraGranted) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showConfirmDialog(getString(R.string.need_permission_camera), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                    }
                                }
                            });
                        }
                    }else{
                        // Camera permission was granted after onResume ran, so
                        // the recognizer and camera source are built here as well. On a denial
                        // with no rationale allowed, nothing is built and cameraSource stays null.
                        final TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
                        // Without an operational recognizer a message is shown and no camera
                        // source is built, so cameraSource keeps its earlier value.
                        if (!textRecognizer.isOperational()) {
                            new AlertDialog.Builder(getContext()).setMessage("Text recognizer could not be set up on your device").show();
                            return;
                        }

                        // The requested preview size is the full display width and half its
                        // height: a 1080 by 1920 display requests 1080 by 960.
                        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

                        // Back camera at a requested 2 frames per second with autofocus; the
                        // recognizer reads each frame the source delivers.
                        cameraSource = new CameraSource.Builder(getContext(), textRecognizer).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(width, height / 2).setRequestedFps(2.0f).setAutoFocusEnabled(true).build();
                        surfaceHolder = cameraPreview.getHolder();
                        surfaceHolder.addCallback(this);
                        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                        // The fragment is passed to the recognizer; it implements the interface
                        // whose receiveDetections receives the detections.
                        textRecognizer.setProcessor(this);

                        try {
                            // Started at once on the preview's holder; a start failure is shown as
                            // a toast.
                            cameraSource.start(surfaceHolder);
                        } catch (IOException e) {
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();

        // Posted so the resize runs after the next layout pass, once the container has measured
        // sizes.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                resizeCameraPreview();
            }
        });

        // From Android M on, each of location and camera is either set up, when already granted,
        // or requested; a grant later lands in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (PermissionHelper.hasLocationPermissions(getContext())) {
                if (!PermissionHelper.hasLocationPermissions(getContext())) {
                    return;
                }
                if (bestProvider == null) {
                    Criteria criteria = new Criteria();
                    bestProvider = locationManager.getBestProvider(criteria, false);
                    providers = locationManager.getProviders(criteria, false);
                }
                if (locationManager.getLastKnownLocation(bestProvider) != null) {
                    locationManager.requestLocationUpdates(bestProvider, 60 * 1000 * 5, 0, this);
                } else {
                    for (String current : providers) {
                        if (current != null) locationManager.requestLocationUpdates(current, 60 * 1000 * 5, 0, this);
                    }
                }
            } else {
                requestLocationPermission();
            }

            if (!hasCameraPermission()) {
                requestCameraPermission();
            }else{
                final TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
                if (!textRecognizer.isOperational()) {
                    new AlertDialog.Builder(getContext()).setMessage("Text recognizer could not be set up on your device").show();
                    // Returning here also skips the location-services prompt at the end of this
                    // method.
                    return;
                }

                // The previous source is released before being replaced, freeing its camera for
                // the new one.
                if (cameraSource != null)
                    cameraSource.release();
                // Unlike the grant path, no preview size is requested here. The source is not
                // started here; surfaceCreated or surfaceChanged start it once the surface exists.
                cameraSource = new CameraSource.Builder(getContext(), textRecognizer).setFacing(CameraSource.CAMERA_FACING_BACK).setAutoFocusEnabled(true).setRequestedFps(2.0f).build();
                surfaceHolder = cameraPreview.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                textRecognizer.setProcessor(this);
            }
        }else{
            //For apis < marsh
            if (bestProvider == null) {
                Criteria criteria = new Criteria();
                bestProvider = locationManager.getBestProvider(criteria, false);
                providers = locationManager.getProviders(criteria, false);
            }
            // Same provider registration as the grant path, done without a permission check
            // because this branch runs only below Android M.
            if (locationManager.getLastKnownLocation(bestProvider) != null) {
                locationManager.requestLocationUpdates(bestProvider, 60 * 1000 * 5, 0, this);
            } else {
                for (String current : providers) {
                    if (current != null) locationManager.requestLocationUpdates(current, 60 * 1000 * 5, 0, this);
                }
            }

            final TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
            if (!textRecognizer.isOperational()) {
                new AlertDialog.Builder(getContext()).setMessage("Text recognizer could not be set up on your device").show();
                return;
            }

            if (cameraSource != null)
                cameraSource.release();
            cameraSource = new CameraSource.Builder(getContext(), textRecognizer).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedFps(2.0f).setAutoFocusEnabled(true).build();
            surfaceHolder = cameraPreview.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            textRecognizer.setProcessor(this);
        }

        // Checked on every onResume, so the prompt reappears each time until location services are
        // turned on.
        if (!ConnectivityHelper.isLocationEnabled(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.alert_text_localization));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the saved state; the retained instance keeps the fields instead.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats onPause's stop-and-prepare of the players and stops the camera, but leaves
        // location updates alone.
        errorSound.stop();
        successSound.stop();
        // A stopped player must be prepared again before the next start().
        try {
            errorSound.prepare();
            successSound.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(cameraSource != null){
            cameraSource.stop();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        SparseArray<TextBlock> textBlocks = detections.getDetectedItems();
        final List<TextBlock> listBlocks = new ArrayList<>();
        for (int index = 0; index < textBlocks.size(); index++) {
            TextBlock tBlock = textBlocks.valueAt(index);
            listBlocks.add(tBlock);
        }

        // reading order: top to bottom, then left to right
        Collections.sort(listBlocks, new Comparator<TextBlock>() {
            @Override
            public int compare(TextBlock o1, TextBlock o2) {
                // Top edges decide first and left edges break ties, so blocks on the same top line
                // read left to right.
                int diffOfTops = o1.getBoundingBox().top - o2.getBoundingBox().top;
                int diffOfLefts = o1.getBoundingBox().left - o2.getBoundingBox().left;
                if (diffOfTops != 0) {
                    return diffOfTops;
                }
                return diffOfLefts;
            }
        });

        StringBuilder stringBuilder = new StringBuilder();
        for (TextBlock textBlock : listBlocks) {
            if (textBlock != null && textBlock.getValue() != null) {
                stringBuilder.append(textBlock.getValue());
                stringBuilder.append("");
            }
        }

        // Whitespace is removed first, then every character that is not an ASCII letter or digit,
        // so "ab-123.cd" becomes "ab123cd".
        String plate = stringBuilder.toString().replaceAll("\\s", "");
        String individualPlate = plate.replaceAll("[^A-Za-z0-9]", "");
        // Two letters, exactly three digits, two letters, in any letter case because of (?i).
        String plateFormat = "(?i)([A-Z]{2}[0-9]{3}?[A-Z]{2})";
        Pattern pattern = Pattern.compile(plateFormat);
        final Matcher matcherPlate = pattern.matcher(individualPlate);
        // find() takes the first match anywhere, so "XAB123CDY" yields "AB123CD"; with no match
        // nothing changes and the next frame is tried.
        if (matcherPlate.find()) {
            final String matchedPlate = individualPlate.substring(matcherPlate.start(), matcherPlate.end());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tryAgainButton.setVisibility(View.VISIBLE);
                    resultText.setText(matchedPlate);
                    // Stopping the source ends detection, so the field keeps this plate until the
                    // Try again button clears it and restarts the camera.
                    cameraSource.stop();
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces lastLocation, so a location seeded from the cache is refreshed here.
        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the plate field, form, camera area or spinner collapses an open history
        // sheet and swaps the arrow icon back to up.
        if(BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED){
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
            lastScanView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_up,0);
        }
        // Returning false leaves the touch to the view itself, so the field still gets focus and
        // the spinner still opens.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        locationManager = (LocationManager) ((MainActivity) context).getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        bestProvider = locationManager.getBestProvider(criteria, false);
        providers = locationManager.getProviders(criteria, false);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A height of 0 stops the camera; any other size passes the holder to start().
        if (height == 0) {
            cameraSource.stop();
        } else {
            try {
                // Each size change that is not zero height starts the source on the given holder;
                // a start failure is only logged.
                cameraSource.start(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starts on the surfaceHolder field, which is the preview's holder that registered
            // this callback; without permission it asks again, and any exception is shown as a
            // toast.
            if (hasCameraPermission()) {
                cameraSource.start(surfaceHolder);
            } else {
                requestCameraPermission();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is stopped when its drawing surface goes away.
        cameraSource.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * On success the new zones replace the field and are cached under "ZONES_LIST", which
     * onCreateView reads on the next creation; on failure a toast shows the message or the generic
     * error text.
     */
    public void loadZones(){
        new ZoneClient().fetchZones(getContext(), new ZoneCallback() {
            @Override
            public void onError(String message) {
                if (!isAdded())
                    return;
                if(message == null) message = getString(R.string.error);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<Zone> data) {
                zones = data;
                PreferenceStore.putList("ZONES_LIST", zones);
                // The zones are stored regardless, but the spinner is repopulated only when
                // isAdded() is true.
                if(isAdded()){
                    populateZoneSpinner();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the activity added, so only menu_scan's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_scan, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: each view is found before a listener uses it, and lastScanList and
        // noScanView are found just before loadLastScans needs them.
        rootView = inflater.inflate(R.layout.fragment_parking_scanner, container, false);

        ViewTreeObserver observer = rootView.getViewTreeObserver();
        // Detects the soft keyboard in portrait. Example: root height 1920 and visible frame from
        // 0 to 1100 give 1920 − 1100 = 820 > 500, so the camera container gets weight 0 and the
        // form weight 2; otherwise both get weight 1 and the preview is sized again.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();
                    int keypadHeight = screenHeight - (r.bottom - r.top);
                    // Preview already sized for this state: setting the sizes again would request
                    // a layout, and so this listener again, on every frame.
                    ViewGroup.LayoutParams preview = cameraPreview.getLayoutParams();
                    if (keypadHeight > 500 ? preview.width == 0 && preview.height == 0
                            : preview.width == cameraContainer.getMeasuredWidth() && preview.height == cameraContainer.getMeasuredHeight() * 2) return;
                    // keyboard shown: collapse the camera preview and give the space to the form
                    if (keypadHeight > 500) {
                        cameraContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f));
                        cameraPreview.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                        editTextContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.0f));
                    } else {
                        cameraContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                        resizeCameraPreview();
                        editTextContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    }
                }
            }
        });

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setMainTitle(getString(R.string.parking_check_menu));

        // MediaPlayer.create returns players that are already prepared, so the first start() plays
        // at once.
        successSound = MediaPlayer.create(getActivity(), R.raw.barcode_success_sound);
        errorSound = MediaPlayer.create(getActivity(), R.raw.barcode_error_sound);

        editTextContainer = rootView.findViewById(R.id.editTextContainer);
        cameraContainer = rootView.findViewById(R.id.surfaceViewContainer);

        resultText = rootView.findViewById(R.id.tv_result);
        cameraPreview = rootView.findViewById(R.id.surface_camera_preview);

        zoneSpinner = rootView.findViewById(R.id.spinner_zone);
        emptyZoneError = rootView.findViewById(R.id.empty_zone_error);

        InputFilter[] filters = resultText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        // Appended to the existing filters rather than replacing them, so any length or other
        // filters from the layout keep working. A plate read in lowercase is therefore shown in
        // upper case.
        newFilters[filters.length] = new InputFilter.AllCaps();
        resultText.setFilters(newFilters);

        // The fragment's onTouch serves all four views, so any of them collapses the history
        // sheet.
        resultText.setOnTouchListener(this);
        editTextContainer.setOnTouchListener(this);
        cameraContainer.setOnTouchListener(this);
        zoneSpinner.setOnTouchListener(this);

        // Selecting a zone hides the zone error and sets the check button, grey and disabled while
        // validation reports "ko".
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                emptyZoneError.setVisibility(View.GONE);
                if(validateInput(zoneSpinner, resultText).containsKey("ko")){
                    checkButton.setEnabled(false);
                    checkButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_grey));
                }else{
                    checkButton.setEnabled(true);
                    checkButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        resultText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setError("") makes getError() non-null, so the zone error view is shown only on
                // the first edit without a zone until a selection hides it.
                if(zoneSpinner.getSelectedItem() != null){
                    emptyZoneError.setVisibility(View.GONE);
                }else if(zoneSpinner.getSelectedItem() == null && zoneSpinner.getError() == null){
                    zoneSpinner.setError("");
                    emptyZoneError.setVisibility(View.VISIBLE);
                }

                // The button state follows validation after every edit, just as after a zone
                // selection.
                if(validateInput(zoneSpinner, resultText).containsKey("ko")){
                    checkButton.setEnabled(false);
                    checkButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_grey));
                }else{
                    checkButton.setEnabled(true);
                    checkButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        tryAgainButton = rootView.findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onClick(View v) {
                // Clears the field and restarts the camera on the held holder so detection runs
                // again; a start failure shows a toast.
                tryAgainButton.setVisibility(View.GONE);
                resultText.setText("");
                try {
                    cameraSource.start(surfaceHolder);
                } catch (IOException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        checkButton = rootView.findViewById(R.id.check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation is repeated on click, and failures list the joined messages in a
                // dialog.
                Map<String, String> validation = validateInput(zoneSpinner, resultText);
                if(validation.containsKey("ko")){
                    showMessageDialog(validation.get("ko"));
                }else{
                    if(ConnectivityHelper.isNetworkAvailable(getContext())){
                        // The selected position is resolved through the map keys written by
                        // populateZoneSpinner.
                        Long zoneId = zoneIds.get(zoneSpinner.getSelectedItemPosition());
                        String licensePlate = resultText.getText().toString();

                        Double lat = null;
                        Double lng = null;
                        // Without a known location the scan is sent with null coordinates.
                        if(lastLocation != null){
                            lat = lastLocation.getLatitude();
                            lng = lastLocation.getLongitude();
                        }

                        submitParkingScan(zoneId, licensePlate, lat, lng);
                    }else{
                        // Offline, nothing is sent and only a toast is shown.
                        Toast.makeText(getContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Cached zones fill the spinner at once; when online, loadZones then replaces them with
        // the fetched list.
        if(PreferenceStore.getString("ZONES_LIST") != null){
            zones = new Gson().fromJson(PreferenceStore.getString("ZONES_LIST"), new TypeToken<List<Zone>>(){}.getType());
            populateZoneSpinner();
        }

        if(ConnectivityHelper.isNetworkAvailable(getContext())){
            loadZones();
        }

        // Permissions are requested here at view creation, and again from onResume if missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionHelper.hasLocationPermissions(getContext())) {
                requestLocationPermission();
            }

            if (!hasCameraPermission()) {
                requestCameraPermission();
            }
        }

        lastScanList = rootView.findViewById(R.id.last_scan_list);
        noScanView = rootView.findViewById(R.id.no_scan);
        // The history list needs both views found just above.
        loadLastScans();

        // get the bottom sheet view
        bottomSheet = rootView.findViewById(R.id.bottom_sheet);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        lastScanView = rootView.findViewById(R.id.last_scan);
        // Tapping the header toggles the sheet between expanded and collapsed and swaps the arrow
        // icon; in any other sheet state the tap does nothing.
        lastScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (BottomSheetBehavior.from(bottomSheet).getState()) {
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                        lastScanView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_up,0);
                    } break;

                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                        lastScanView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_down,0);
                    } break;
                }
            }
        });

        return rootView;
    }
}
