/*
 * Scans QR codes with a ZBar camera view and sends each code to the backend through Retrofit. Each
 * request carries the selected line code, the current Unix time in seconds and the last known
 * location, and the reply is shown in a dialog with a colour and a sound. onAttach picks location
 * providers, onCreateView builds views and players and loads lines, onResume starts the camera and
 * location updates, onPause and onStop stop them, and onDestroy releases the players. Accepted
 * scans are prepended to scanItems and persisted under "SCAN_LIST". Permission requests use code 1
 * for the camera and code 2 for location.
 */
package app.screens;

import app.util.ConnectivityHelper;
import app.util.PermissionHelper;
import app.util.PreferenceStore;
import app.util.SessionHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.DTO.ErrorResponse;
import com.dalteria.ppm.my.DTO.LinesResponse;
import com.dalteria.ppm.my.DTO.ScanResponse;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.model.Line;
import com.dalteria.ppm.my.model.WalletLog;

import fr.ganfra.materialspinner.MaterialSpinner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import info.InfoRow;
import info.InfoRowAdapter;
import scan.ScanItem;
import scan.ScanListAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.widget.ItemClickSupport;
import history.WalletLogAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import api.ApiClient;
import api.ApiService;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The Fragment used to show barcode scan box.
 */
public class ScannerFragment extends Fragment implements ZBarScannerView.ResultHandler, LocationListener {

    /**
     * Recent-scans list, made visible only when there are stored or newly accepted scans;
     * noScanView is the placeholder shown in its place.
     */
    RecyclerView lastScanList;
    TextView noScanView;
    TextView lastScanView;
    MaterialSpinner lineSpinner;
    /**
     * Bound from the layout in onCreateView; onResume builds a new view only if it is still null,
     * and onPause, onStop and onDestroy all call stopCamera on it.
     */
    private ZBarScannerView scannerView;
    /**
     * Filled with QR codes only in onCreateView and passed to the scanner on every onResume.
     */
    private List<BarcodeFormat> barcodeFormats;
    /**
     * Created in onCreateView from raw resources; after each stop in onPause or onStop they are
     * prepared again so start() can run, and onDestroy releases both.
     */
    private MediaPlayer successPlayer;
    private MediaPlayer errorPlayer;
    /**
     * Behaviour of the recent-scans sheet; the header click handler and the clean action look it
     * up again with BottomSheetBehavior.from instead of reading this field.
     */
    private BottomSheetBehavior bottomSheet;
    private View bottomSheetView;
    /**
     * Obtained in onAttach, where bestProvider and providers are chosen with an empty Criteria;
     * onResume and the permission callback recompute them only while bestProvider is null.
     */
    private LocationManager locationManager;
    private String bestProvider;
    private List<String> providers;
    /**
     * Fix used for the next scan; handleResult refreshes it from cached fixes, the location
     * permission callback seeds it, and onLocationChanged sets it only while it is still null.
     */
    Location lastLocation;
    /**
     * Shared by loadLines and submitScan; each call overwrites it, so a callback dismisses
     * whichever dialog the field holds when that callback runs.
     */
    ProgressDialog progressDialog;
    ScanListAdapter scanAdapter;
    /**
     * Reassigned each time showResultDialog inflates a dialog, so showScanDetails fills the lists
     * of the dialog being built, not those of an earlier one.
     */
    RecyclerView scanInfoList;
    RecyclerView historyList;
    /**
     * Newest scan at index 0; setupScanList replaces it with the restored list before building
     * scanAdapter, and the click handler reads rows by position from this field.
     */
    List<ScanItem> scanItems = new ArrayList<>();
    /**
     * Lines offered in the spinner: read from the cached LINES_LIST JSON in onCreateView, then
     * replaced by the server list when loadLines succeeds.
     */
    List<Line> lines = new ArrayList<>();

    /**
     * Pattern for epoch-second timestamps shown in the scan details; formatting uses the device
     * default time zone and locale.
     */
    DateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Parses consumer birthdates sent as year-month-day with a time part; dateOnlyFormat then
     * prints only day/month/year.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Retaining the instance keeps fields such as scanItems, lines and the chosen providers across
     * activity recreation, while onCreateView still runs again and rebinds the views.
     */
    public ScannerFragment() {
        setRetainInstance(true);
    }

    /**
     * True only when CAMERA is granted; getContext() is passed directly, so the fragment must be
     * attached when this runs.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns a Unix time in seconds, given as a decimal string, into displayFormat text; the value
     * is multiplied by 1000 because Date expects milliseconds. Null or empty input returns null,
     * and so does non-numeric input such as "abc", because the parse exception is swallowed and
     * date stays null. The input "0" formats as the epoch start, not as blank.
     */
    private String formatTimestamp(String timestamp) {
        if (timestamp != null && !timestamp.isEmpty()) {
            Date date = null;
            try {
                date = new Date(Long.parseLong(timestamp) * 1000);
            } catch (Exception e) {
            }

            if (date != null) {
                return displayFormat.format(date);
            }
        }
        return null;
    }

    /**
     * Fetches the line list asynchronously behind a cancelable, indeterminate progress dialog. On
     * success the list replaces lines, is stored under LINES_LIST and, if the fragment is still
     * attached, fills the spinner. On failure or on an error reply, the lines already loaded from
     * the cache stay in place.
     */
    private void loadLines() {

        progressDialog = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        Call<LinesResponse> call = ApiClient.createService(ApiService.class).getLines();
        call.enqueue(new Callback<LinesResponse>() {
            @Override
            public void onFailure(Call<LinesResponse> call, Throwable t) {
                // The dialog is dismissed before the isAdded check; the toast is shown only while
                // attached, because getString needs a host.
                ScannerFragment.this.progressDialog.dismiss();
                Log.d("onFailure", t.toString());
                if (isAdded())
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<LinesResponse> call, Response<LinesResponse> response) {
                ScannerFragment.this.progressDialog.dismiss();

                if (response.isSuccessful()) {
                    // On a successful response the body is read directly; the field is replaced
                    // before it is stored, so the spinner and the cached copy hold the same list.
                    ScannerFragment.this.lines = response.body().getData();
                    PreferenceStore.putList("LINES_LIST", ScannerFragment.this.lines);
                    if (isAdded()) {
                        populateLineSpinner();
                    }
                } else {
                    // When detached, the handler stops here, because the branches below call
                    // getContext() and getString().
                    if (!isAdded())
                        return;
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = SessionHelper.parseErrorResponse(response);
                        // HTTP 412 shows the server's error text through SessionHelper and skips
                        // the generic toast; every other error code falls through to the toast
                        // below.
                        if (response.code() == 412) {
                            SessionHelper.showErrorDialog(getContext(), errorResponse.getError());
                            return;
                        }
                    } else {
                        ScannerFragment.this.progressDialog.dismiss();
                    }
                    Toast.makeText(ScannerFragment.this.getContext(),
                            ScannerFragment.this.getString(R.string.generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses request code 1, the value onRequestPermissionsResult treats as the camera case.
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
    }

    /**
     * Asks for coarse and fine location together under code 2, the location case in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    /**
     * Posts one scan: the barcode text, the selected line code (null when nothing is selected),
     * the current time in whole Unix seconds, and coordinates that are null when no fix is known.
     * A reply whose message contains the not_valid string opens the error dialog. Any other data
     * reply is shown with sound, added to the top of the history and persisted.
     */
    private void submitScan(String barcode, String scanType, Double latitude, Double longitude) {

        progressDialog = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);

        // Integer division drops the milliseconds; for example 1700000000123 ms becomes 1700000000
        // s.
        Long now = new Date().getTime() / 1000;
        Call<ScanResponse> call = ApiClient.createService(ApiService.class).scan(barcode, scanType, now, latitude, longitude);

        call.enqueue(new Callback<ScanResponse>() {
            @Override
            public void onFailure(Call<ScanResponse> call, Throwable t) {
                ScannerFragment.this.progressDialog.dismiss();
                Log.d("onFailure", t.toString());
                if (isAdded())
                    Toast.makeText(getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ScanResponse> call, Response<ScanResponse> response) {
                // The dialog is dismissed first; the handler then stops when detached, because
                // every branch below needs a context or resources.
                ScannerFragment.this.progressDialog.dismiss();
                if (!isAdded())
                    return;

                if (response.isSuccessful()) {
                    if (response.body().getData() != null) {
                        ScanItem scanItem = new ScanItem(response.body().getData());

                        // Matching is a substring test on localized text, so any message
                        // containing the not_valid string goes to the error dialog and is never
                        // added to the history.
                        if (scanItem.getMessage().contains(getString(R.string.not_valid))) {
                            showErrorDialog(scanItem.getMessage());
                        } else {
                            // Covers the first accepted scan after an empty history: the list
                            // replaces the placeholder.
                            lastScanList.setVisibility(View.VISIBLE);
                            noScanView.setVisibility(View.GONE);
                            showResultDialog(scanItem, true);
                            // Inserting at 0 and notifying position 0 keeps the adapter rows
                            // aligned with scanItems, which the click handler indexes by position.
                            scanItems.add(0, scanItem);
                            scanAdapter.notifyItemInserted(0);

                            // The whole list is written after each accepted scan, under the key
                            // setupScanList reads the next time the view is created.
                            PreferenceStore.putList("SCAN_LIST", scanItems);
                        }

                    } else if (response.body().getError() != null) {
                        // A body with no data but with an error string shows that string in the
                        // error dialog; a body with neither gets the short generic toast.
                        showErrorDialog(response.body().getError());
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.errorBody() != null) {
                    ErrorResponse errorResponse = SessionHelper.parseErrorResponse(response);
                    // Same 412 handling as loadLines: the server message is shown in a dialog and
                    // no toast follows.
                    if (response.code() == 412) {
                        SessionHelper.showErrorDialog(getContext(), errorResponse.getError());
                        return;
                    }

                    Toast.makeText(getContext(), getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Restores scanItems from the JSON stored under SCAN_LIST, sets up the recycler with dividers,
     * and opens a result dialog when a row is tapped. It must run after lastScanList and
     * noScanView are bound. It must also run before any submitScan, because scanAdapter is created
     * here.
     */
    private void setupScanList() {
        String jsonScans = PreferenceStore.getString("SCAN_LIST");
        if (jsonScans != null) {
            // The list is replaced before the adapter is built, so the adapter, submitScan and the
            // click handler all work on this restored list.
            scanItems = new Gson().fromJson(jsonScans, new TypeToken<List<ScanItem>>(){}.getType());

            // Only a non-empty restored list swaps the placeholder for the list; otherwise the
            // layout's default visibility stays.
            if (scanItems.size() > 0) {
                lastScanList.setVisibility(View.VISIBLE);
                noScanView.setVisibility(View.GONE);
            }
        }

        lastScanList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        lastScanList.setLayoutManager(layoutManager);
        lastScanList.setItemAnimator(new DefaultItemAnimator());
        lastScanList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        scanAdapter = new ScanListAdapter(scanItems);
        lastScanList.setAdapter(scanAdapter);

        // A tapped row replays the stored result for that position without sound, because
        // showResultDialog receives false.
        ItemClickSupport.addTo(lastScanList).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // The dialog opens 250 ms after the click; the item is looked up by position only
                // when the runnable runs, so it reads scanItems as it is at that moment.
                new  Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScanItem scanItem = scanItems.get(position);
                        showResultDialog(scanItem, false);
                    }
                }, 250);

            }
        });
    }

    /**
     * Fills the two lists of the dialog that showResultDialog just inflated: a label/value table
     * built from scan_info_labels and the wallet history sorted newest first. The value array has
     * five slots, in order ticket name, purchase, validation and expiry times, and consumer
     * summary. It is indexed by label position, so the label array must not be longer than five.
     */
    private void showScanDetails(ScanItem scanItem) {

        String[] scanInfoLabels = getResources().getStringArray(R.array.scan_info_labels);
        // Five empty strings by default, so every row shows a blank value when the scan has no
        // wallet.
        String[] scanInfo = {"" ,"", "", "", ""};

        if (scanItem != null && scanItem.getWallet() != null) {

            // Convert timestamp
            String tsPur = formatTimestamp(Long.toString(scanItem.getWallet().getPurchased_at()));
            // Each epoch-second long is turned into a string only so formatTimestamp can be
            // reused; a stored 0 formats as the epoch start rather than as an empty value.
            String tsVal = formatTimestamp(Long.toString(scanItem.getWallet().getValidated_at()));
            String tsExp = formatTimestamp(Long.toString(scanItem.getWallet().getExpired_at()));
            String ticketName = "";
            String consumerData = "";

            // With no ticket, the name stays empty.
            if (scanItem.getWallet().getTicket() != null)
                ticketName = scanItem.getWallet().getTicket().getName();

            // The summary is first name, last name, the upper-cased gender in brackets, then the
            // birthdate as day/month/year; when the birthdate cannot be parsed the error is logged
            // and the date part is left empty.
            if (scanItem.getWallet().getConsumer() != null) {
                    Date date = null;
                    try {
                        date = isoDateFormat.parse(scanItem.getWallet().getConsumer().getBirthdate());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                consumerData = scanItem.getWallet().getConsumer().getFirstname() + " " + scanItem.getWallet().getConsumer().getLastname()
                        + " (" + scanItem.getWallet().getConsumer().getGender().toUpperCase() + ") "
                        + (date != null ? dateOnlyFormat.format(date) : "");
            }

            scanInfo = new String[]{
                    ticketName,
                    tsPur,
                    tsVal,
                    tsExp,
                    consumerData
            };
        }

        // Builds one InfoRow per label, taking the value at the same index of scanInfo.
        List<InfoRow> infoRowList = new ArrayList<>();
        for (int i = 0; i< scanInfoLabels.length; i++) {
            InfoRow irow = new InfoRow();
            irow.setLabel(scanInfoLabels[i]);
            irow.setValue(scanInfo[i]);

            infoRowList.add(irow);
        }

        scanInfoList.setHasFixedSize(false);
        LinearLayoutManager scanInfoLayoutManager = new LinearLayoutManager(getContext());
        scanInfoList.setLayoutManager(scanInfoLayoutManager);
        scanInfoList.setItemAnimator(new DefaultItemAnimator());
        InfoRowAdapter scanInfoAdapter = new InfoRowAdapter(getContext(), infoRowList, R.layout.info_scan_row);
        scanInfoList.setAdapter(scanInfoAdapter);

        // History section
        historyList.setHasFixedSize(false);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext());
        historyList.setLayoutManager(historyLayoutManager);
        historyList.setItemAnimator(new DefaultItemAnimator());
        // A divider is added on each call, but historyList is the list from the dialog just
        // inflated by showResultDialog, so decorations do not pile up on one view.
        historyList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Sorts the wallet's log list in place; swapping the operands of compareTo puts the latest
        // performedAt first.
        List<WalletLog> logList = scanItem.getWalletLogs();
        Collections.sort(logList, new Comparator<WalletLog>() {
            @Override
            public int compare(WalletLog lhs, WalletLog rhs) {
                return rhs.getPerformedAt().compareTo(lhs.getPerformedAt());
            }
        });

        WalletLogAdapter historyLogAdapter = new WalletLogAdapter(getContext(), logList, R.layout.historical_scan_row);
        historyList.setAdapter(historyLogAdapter);
    }

    /**
     * Shows each line's code in the spinner, in the order of lines; handleResult later sends the
     * selected code string. It needs lineSpinner bound and a context, which is why loadLines calls
     * it only while attached.
     */
    private void populateLineSpinner() {
        List<String> lineStrings = new ArrayList<>();
        for (Line line : lines) {
            lineStrings.add(line.getCode());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, lineStrings);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineSpinner.setAdapter(dataAdapter);
    }

    /**
     * Builds a full-width dialog for one scan. A case-insensitive substring match on the valid
     * string selects the accent colour and the success sound; any other message selects amaranth
     * and the error sound. soundPlay is false when a result is reopened from the history list, so
     * only the colour changes.
     */
    private void showResultDialog(ScanItem scanItem, boolean soundPlay) {
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.alert_result_scan, null);
        CardView cardFeedback = alertView.findViewById(R.id.card_feedback);
        TextView msgView = alertView.findViewById(R.id.message);
        // These fields are rebound to this dialog's lists before showScanDetails runs, because
        // that method fills them through the fields.
        scanInfoList = alertView.findViewById(R.id.scan_info);
        historyList = alertView.findViewById(R.id.historical);

        msgView.setText(scanItem.getMessage());

        // Play audio feedback of success or fail
        if (scanItem.getMessage().toLowerCase().contains(getString(R.string.valid).toLowerCase())) {
            if (soundPlay)
                successPlayer.start();
            cardFeedback.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            if (soundPlay)
                errorPlayer.start();
            cardFeedback.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.amaranth));
        }

        showScanDetails(scanItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name));
        builder.setView(alertView);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The attributes are copied from the created window and applied after show(), so the
        // displayed window gets the match-parent width and wrap-content height.
        Dialog alert = builder.create();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alert.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alert.show();
        alert.getWindow().setAttributes(params);
    }

    /**
     * Reuses the result layout with the info and history cards hidden, so only the message shows
     * on amaranth; unlike showResultDialog, it always plays the error sound.
     */
    private void showErrorDialog(String error) {
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.alert_result_scan, null);
        alertView.findViewById(R.id.card_info).setVisibility(View.GONE);
        alertView.findViewById(R.id.card_history).setVisibility(View.GONE);
        CardView cardFeedback = alertView.findViewById(R.id.card_feedback);

        TextView msgView = alertView.findViewById(R.id.message);
        msgView.setText(error);

        cardFeedback.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.amaranth));
        errorPlayer.start();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name));
        builder.setView(alertView);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog alert = builder.create();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alert.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alert.show();
        alert.getWindow().setAttributes(params);
    }

    /**
     * Rationale dialog: OK runs the given listener, which asks for the permission again, and
     * Cancel only closes the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    ///////////////////////////////////
    ///////////// OVERRIDE ////////////
    ///////////////////////////////////

    @Override
    public void onDestroy() {
        // The players are stopped and then released; after release they cannot be started again,
        // so nothing may play after this point.
        super.onDestroy();
        errorPlayer.stop();
        successPlayer.stop();
        errorPlayer.release();
        successPlayer.release();
        scannerView.stopCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The clean action collapses the sheet, shows the placeholder and asks PreferenceStore
            // to clear the stored scans. It then puts a new instance in R.id.frame, and that
            // instance restores from the cleared store.
            case R.id.action_clean:

                BottomSheetBehavior.from(bottomSheetView).setState(BottomSheetBehavior.STATE_COLLAPSED);
                lastScanList.setVisibility(View.GONE);
                noScanView.setVisibility(View.VISIBLE);
                PreferenceStore.clearScanList();

                ScannerFragment newScanFragment = new ScannerFragment();
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.frame, newScanFragment);
                transaction.commit();
                return true;
            default:
                break;
        }
        // Items other than the clean action go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sound, the camera preview and, when the location permission is held, the
        // location updates registered in onResume or in the permission callback.
        errorPlayer.stop();
        successPlayer.stop();
        // A stopped player must be prepared again before the next start().
        try {
            errorPlayer.prepare();
            successPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        scannerView.stopCamera();

        if (PermissionHelper.hasLocationPermissions(getContext())) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 1 (camera), a denial where a rationale is allowed shows an explanation and asks
        // again. For code 2 (location), a denial where a rationale is allowed also explains and
        // asks again. Otherwise, if location permission is now held, it chooses providers,
        // registers updates, seeds lastLocation and warns when location services are off.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is ignored.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    // Should we show an explanation?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showPermissionDialog(getString(R.string.need_permission_camera), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The new request goes through the fragment with the same
                                        // code 1, so its answer comes back to this case.
                                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    // Only the first result, coarse location in the request order, decides the
                    // denial; the rationale check uses fine location.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // Permission is not granted: show an explanation
                        showPermissionDialog(getString(R.string.need_permission_location), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Asks again through the fragment with code 2, so the answer
                                    // returns to this branch.
                                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                            android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                }
                            }
                        });
                    } else {
                        // The else branch is also reached after a denial where no rationale should
                        // be shown; this check then skips all location work.
                        if (PermissionHelper.hasLocationPermissions(getContext())) {
                            // Creating a criteria object to retrieve provider...
                            if (bestProvider == null) {
                                Criteria criteria = new Criteria();

                                // Getting the name of the best provider
                                bestProvider = locationManager.getBestProvider(criteria, false);
                                // Providers are chosen here only if none was chosen earlier, for
                                // example when onAttach found no best provider.
                                providers = locationManager.getProviders(criteria, false);
                            }

                            // Getting Current Location
                            if (locationManager.getLastKnownLocation(bestProvider) != null) {
                                // provider available
                                locationManager.requestLocationUpdates(bestProvider, 300000, 0, this);
                            } else {
                                // With no cached fix from the best provider, updates are requested
                                // from every listed provider so that any of them can deliver a
                                // first fix. 300000 ms is five minutes between updates, with no
                                // minimum distance.
                                for (String provider : providers) {
                                    if (provider != null) {
                                        locationManager.requestLocationUpdates(provider, 300000, 0, this);
                                    }
                                }
                            }

                            // Seeds lastLocation with the best provider's cached fix, falling back
                            // to the first non-null fix among providers in list order.
                            lastLocation = locationManager.getLastKnownLocation(bestProvider);
                            if (lastLocation == null) {
                                for (String provider : providers) {
                                    lastLocation = locationManager.getLastKnownLocation(provider);
                                    if (lastLocation != null)
                                        break;
                                }
                            }

                            // A granted permission is not enough on its own: when location
                            // services are off, this dialog offers the system location settings
                            // screen.
                            if (!ConnectivityHelper.isLocationEnabled(getContext())) {
                                // no network provider is enabled
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                                dialog.setTitle(R.string.app_name);
                                dialog.setMessage(getString(R.string.alert_text_localization));
                                dialog.setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                                // sending to Android Settings to enable location services...
                                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                                                paramDialogInterface.dismiss();
                                            }
                                        }
                                );
                                dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                        paramDialogInterface.dismiss();
                                    }
                                });

                                dialog.create().show();

                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();

        // On API 23 and above, location updates start only when the runtime permission is held;
        // otherwise the permissions are requested. Older versions start the updates directly. The
        // camera starts only when its permission is held, and a settings prompt appears on each
        // resume while location services are off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.hasLocationPermissions(getContext())) {
                if (!PermissionHelper.hasLocationPermissions(getContext()))
                    return;

                // Creating a criteria object to retrieve provider...
                if (bestProvider == null) {
                    Criteria criteria = new Criteria();

                    // Getting the name of the best provider
                    bestProvider = locationManager.getBestProvider(criteria, false);
                    providers = locationManager.getProviders(criteria, false);
                }

                // Getting Current Location
                Location lastLocation = locationManager.getLastKnownLocation(bestProvider);

                // The local lastLocation hides the field, so resuming only picks providers for the
                // updates and does not change the fix used by scans.
                if (lastLocation != null) {
                    // provider available
                    locationManager.requestLocationUpdates(bestProvider, 300000, 0, this);
                } else {
                    for (String provider : providers) {
                        if (provider != null) {
                            locationManager.requestLocationUpdates(provider, 300000, 0, this);
                        }
                    }
                }

            } else {
                // The grant is handled in onRequestPermissionsResult under code 2, which registers
                // the same location updates.
                requestLocationPermission();
            }
        } else {
            // Creating a criteria object to retrieve provider...
            if (bestProvider == null) {
                Criteria criteria = new Criteria();

                // Getting the name of the best provider
                bestProvider = locationManager.getBestProvider(criteria, false);
                providers = locationManager.getProviders(criteria, false);
            }

            // Getting Current Location
            Location lastLocation = locationManager.getLastKnownLocation(bestProvider);

            if (lastLocation != null) {
                // provider available
                locationManager.requestLocationUpdates(bestProvider, 300000, 0, this);
            } else {
                for (String provider : providers) {
                    if (provider != null) {
                        locationManager.requestLocationUpdates(provider, 300000, 0, this);
                    }
                }
            }
        }

        // Without camera permission on API 23 and above, the preview is not started; it starts on
        // a later onResume once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasCameraPermission()) {
            requestCameraPermission();
            // Don't proceed to scanning
        } else {
            // scannerView is normally the layout view bound in onCreateView; a new one is built
            // here only if it is still null.
            if (scannerView == null) {
                scannerView = new ZBarScannerView(getActivity());
            }

            // Settings are applied again on every resume: autofocus, QR-only formats, aspect
            // tolerance 0.5 and this fragment as the result handler, all before startCamera.
            scannerView.setAutoFocus(true);
            scannerView.setFormats(barcodeFormats);
            scannerView.setAspectTolerance(0.5f);
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }

        // This prompt appears on every resume while location services are off, whether or not
        // scanning could start.
        if (!ConnectivityHelper.isLocationEnabled(getContext())) {
            // no network provider is enabled
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(getString(R.string.alert_text_localization));
            dialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // sending to Android Settings to enable location services...
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                            paramDialogInterface.dismiss();
                        }
                    }
            );
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.dismiss();
                }
            });

            dialog.create().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the saved state; scans and lines come back from PreferenceStore, and the
        // retained instance keeps its other fields.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Repeats the stop-and-prepare from onPause, so the players can start after either
        // callback; location updates are not removed here.
        super.onStop();
        errorPlayer.stop();
        successPlayer.stop();
        // A stopped player must be prepared again before the next start().
        try {
            errorPlayer.prepare();
            successPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        scannerView.stopCamera();
    }

    /**
     * Called by the scanner for each decoded code. It gathers an optional location and the
     * selected line, submits the scan, and resumes the preview after 2000 ms. The ZBar view
     * delivers no further results until resumeCameraPreview is called.
     */
    @Override
    public void handleResult(Result barcodeResult) {
        String line = null;
        Double latitude = null,
                longitude = null;

        // Without location permission, the request goes out under code 2 and the scan still
        // proceeds, using any lastLocation already held or no coordinates at all.
        if (!PermissionHelper.hasLocationPermissions(getContext())) {
            // Ask for location permission.
            requestPermissions( new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 2);
        } else {
            // Refreshes lastLocation from the best provider's cached fix, falling back to the
            // first provider that has one; if no provider has a fix, it ends null and the
            // coordinates are left out.
            lastLocation = locationManager.getLastKnownLocation(bestProvider);
            if (lastLocation == null) {
                for (String provider : providers) {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                    if (lastLocation != null)
                        break;
                }
            }
        }

        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // With no selection, the line is sent as null.
        if (lineSpinner.getSelectedItem() != null)
            line = lineSpinner.getSelectedItem().toString();

        submitScan(barcodeResult.getContents(), line, latitude, longitude);

        // Resume scanning after a short delay
        new  Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only after this call does the scanner report the next code, which spaces
                // submissions at least two seconds apart.
                scannerView.resumeCameraPreview(ScannerFragment.this);
            }
        }, 2000);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Set last location to the first computed position
        if ( lastLocation == null )
            lastLocation = location;
    }

    /**
     * Provider state changes are ignored; providers are chosen only in onAttach, onResume and the
     * location permission callback.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onAttach(Context context) {
        // Gets the location service from the host, which is cast to MainActivity, and picks
        // providers with an empty Criteria. Because enabledOnly is false, disabled providers are
        // included in both the best choice and the list.
        super.onAttach(context);
        // Getting LocationManager object from System Service LOCATION_SERVICE
        locationManager = (LocationManager) ((MainActivity) context).getSystemService(Context.LOCATION_SERVICE);
        // Creating a criteria object to retrieve provider
        Criteria criteria = new Criteria();
        // Getting the name of the best provider
        bestProvider = locationManager.getBestProvider(criteria, false);
        providers = locationManager.getProviders(criteria, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu and onOptionsItemSelected, which provide the clean action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the existing menu first, so only the menu_scan items show while this fragment is
        // active.
        menu.clear();
        inflater.inflate(R.menu.menu_scan, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. The spinner and last-scan views are bound before the cached lines
        // fill the spinner and before loadLines runs. lastScanList and noScanView are bound before
        // setupScanList uses them. Cached lines appear at once and are refreshed only when the
        // network is available.
        View rootView = inflater.inflate(R.layout.fragment_scanner, container, false);

        ((MainActivity) getActivity()).setMainTitle(getString(R.string.ticket_check_menu));

        successPlayer = MediaPlayer.create(getActivity(), R.raw.barcode_success_sound);
        errorPlayer = MediaPlayer.create(getActivity(), R.raw.barcode_error_sound);

        lineSpinner = rootView.findViewById(R.id.spinner_line);
        lastScanView = rootView.findViewById(R.id.last_scan);

        // Populate Lines spinner
        if (PreferenceStore.getString("LINES_LIST") != null){
            lines = new Gson().fromJson(PreferenceStore.getString("LINES_LIST"), new TypeToken<List<Line>>(){}.getType());
            populateLineSpinner();
        }

        // Offline, the lines cached by the last successful load remain in the spinner.
        if (ConnectivityHelper.isNetworkAvailable(getContext()))
            loadLines();

        lastScanList = rootView.findViewById(R.id.last_scan_list);
        noScanView = rootView.findViewById(R.id.no_scan);

        setupScanList();

        // Specify the barcodeType formats you want to support
        barcodeFormats = new ArrayList<>();
        // QR codes only; onResume passes this list to the scanner view.
        barcodeFormats.add(BarcodeFormat.QRCODE);

        scannerView = rootView.findViewById(R.id.frame_scan);

        // On API 23 and above, missing location and camera permissions are requested here at view
        // creation; onResume checks both again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check permission
            if (!PermissionHelper.hasLocationPermissions(getContext())) {
                requestLocationPermission();
            }

            if (!hasCameraPermission()) {
                requestCameraPermission();
            }
        }

        bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        // Tapping the header toggles the sheet between collapsed and expanded and flips the arrow
        // icon; any other state, such as dragging or settling, is left unchanged.
        lastScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check Current state
                switch (BottomSheetBehavior.from(bottomSheetView).getState()) {
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        BottomSheetBehavior.from(bottomSheetView).setState(BottomSheetBehavior.STATE_EXPANDED);
                        lastScanView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_down, 0);
                        break;
                    }
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        BottomSheetBehavior.from(bottomSheetView).setState(BottomSheetBehavior.STATE_COLLAPSED);
                        lastScanView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, R.drawable.ic_keyboard_arrow_up, 0);
                        break;
                    }
                }
            }
        });

        return rootView;
    }

}
