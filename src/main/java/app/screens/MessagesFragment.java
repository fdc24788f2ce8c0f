/*
 * Shows messages fetched from the backend and cached in the greenDAO database, with
 * pull-to-refresh and a toolbar switch for the speak-message preference. loadMessages asks for
 * messages changed since the stored "LAST_UPDATE_DATE_MESSAGES" value and writes them in one async
 * transaction. When that write completes, it saves a new timestamp, clears the MessageRepository
 * cache and calls showMessages, which rebuilds the list from MessageRepository. onCreateView must
 * set startOfDay before loadMessages runs. onResume also calls showMessages, so cached messages
 * appear even when no network is available.
 */
package app.screens;

import app.util.PreferenceStore;
import app.util.ConnectivityHelper;
import app.util.SessionHelper;
import app.util.MessageAdapter;
import data.MessageRepository;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncOperation;
import api.ApiClient;
import api.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.widget.ItemClickSupport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.DTO.ErrorResponse;
import com.dalteria.ppm.my.DTO.MessagesResponse;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.MessageDetailActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MessagesFragment extends Fragment {
    SwipeRefreshLayout refreshLayout;
    RecyclerView messageList;
    /**
     * Midnight of the current day in the Europe/Rome time zone, set in onCreateView.
     */
    Date startOfDay;
    /**
     * Created only by non-refresh loads; the refresh path uses the swipe spinner instead.
     */
    ProgressDialog progressDialog;

    /**
     * refresh is true when the call comes from a swipe, so the swipe spinner is the indicator;
     * false shows a progress dialog.
     */
    private void loadMessages(final boolean refresh) {
        if (!refresh) {
            progressDialog = ProgressDialog.show(getContext(),
                    getString(R.string.app_name),
                    getString(R.string.loading),
                    true,
                    true);
        }

        final String lastUpdated = PreferenceStore.getString("LAST_UPDATE_DATE_MESSAGES");
        // Milliseconds divided by 1000 gives Unix seconds, for example 1700000000000 becomes
        // "1700000000". It is saved only after the database write completes and is sent as
        // lastUpdated on the next call.
        final String timestamp = String.valueOf(startOfDay.getTime() / 1000);
        ApiService api = ApiClient.createService(ApiService.class);
        Call<MessagesResponse> request = api.getMessages(lastUpdated);

        request.enqueue(new Callback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                // A successful response first stops whichever indicator this load started.
                if (response.isSuccessful()) {
                    if (refresh) {
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.destroyDrawingCache();
                            refreshLayout.clearAnimation();
                        }
                    } else {
                        progressDialog.dismiss();
                    }

                    // Each load gets its own async session, and its single listener handles only
                    // this load's write.
                    final AsyncSession asyncSession = PPMApplication.getDaoSession().startAsyncSession();
                    final List<Message> messages = new ArrayList<>();

                    // se non ancora salvata la preferenza
                    if (PreferenceStore.getFirstRunFlag() == null || !PreferenceStore.getFirstRunFlag().equals("true")) {
                        // imposto il flag di prima visione
                        PreferenceStore.markFirstRunShown();
                        // al primo caricamento segno tutte le news come lette
                        for (Message o : response.body().getData()) {
                            // The flag is compared with the string "true", so a missing value or
                            // any other value counts as the first run.
                            PreferenceStore.markMessageRead(o.getId());
                        }
                    }

                    // insertOrReplaceInTx overwrites rows that have the same key, so fetching the
                    // same messages again updates them instead of duplicating them.
                    for (Message o : response.body().getData()) {
                        messages.add(o);
                    }
                    asyncSession.setListener(new AsyncOperationListener() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation result) {
                            // The listener runs on greenDAO's worker thread. It skips the work if
                            // the fragment has detached, and otherwise moves the work to the UI
                            // thread because showMessages touches views.
                            if (isAdded())
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run() {
                                        PreferenceStore.putString("LAST_UPDATE_DATE_MESSAGES", timestamp);
                                        // Cleared before showMessages, which rereads through
                                        // MessageRepository.getMessages.
                                        MessageRepository.clearCache();
                                        showMessages();
                                    }
                                });
                        }
                    });
                    // Started only now: greenDAO writes on its own thread, and a write done before
                    // setListener would never call the listener.
                    asyncSession.insertOrReplaceInTx(Message.class, messages);
                } else {
                    // On an unsuccessful response the indicator still stops before the isAdded
                    // check, so it is cleared even when the fragment is gone.
                    if (refresh) {
                        refreshLayout.setRefreshing(false);
                    } else {
                        progressDialog.dismiss();
                    }
                    if (!isAdded())
                        return;
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = SessionHelper.parseErrorResponse(response);
                        // Status 412 shows the server's error text in a dialog and skips the
                        // toast; any other status, or a missing error body, falls through to the
                        // generic toast.
                        if (response.code() == 412) {
                            SessionHelper.showErrorDialog(getContext(), errorResponse.getError());
                            return;
                        }
                    }
                    Toast.makeText(getContext(), getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable e) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (refresh) {
                    refreshLayout.setRefreshing(false);
                } else {
                    progressDialog.dismiss();
                }
                // The failure is logged before the isAdded check, so it is recorded even for a
                // detached fragment.
                Log.d("onFailure", e.toString());
                if (!isAdded())
                    return;
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call creates a new layout manager and adapter from the repository's current list. The
     * click handler indexes the same messages list that the adapter shows, so a tapped position
     * maps to the matching message.
     */
    private void showMessages() {
        final List<Message> messages = MessageRepository.getMessages();

        MessagesFragment.this.messageList.setHasFixedSize(false);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MessagesFragment.this.getContext());
        MessagesFragment.this.messageList.setLayoutManager(mLayoutManager);

        MessagesFragment.this.messageList.setItemAnimator(new DefaultItemAnimator());

        // setup an adapter
        MessageAdapter adapter = new MessageAdapter(messages);
        MessagesFragment.this.messageList.setAdapter(adapter);

        // apro la notizia se cliccata
        ItemClickSupport.addTo(MessagesFragment.this.messageList).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A message opens only when the network is up, and is marked read only
                        // when it actually opens.
                        if (ConnectivityHelper.isNetworkAvailable(MessagesFragment.this.getContext())) {
                            Message message = messages.get(position);
                            PreferenceStore.markMessageRead(message.getId());
                            final Intent intent = new Intent(MessagesFragment.this.getContext(), MessageDetailActivity.class);
                            // The detail screen gets only the message URL, not the message itself.
                            intent.putExtra("MESSAGE_URL", message.getUrl());
                            MessagesFragment.this.startActivity(intent);
                        } else {
                            Toast.makeText(MessagesFragment.this.getContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 250);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the database contents right away; a network load started in onCreateView refreshes
        // the list again when its write completes.
        showMessages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        MenuItem item = menu.findItem(R.id.action_switch);
        // The menu item's action view holds both the icon and the switch.
        final ImageView icon = item.getActionView().findViewById(R.id.icon);
        SwitchCompat switchCompat = item.getActionView().findViewById(R.id.switchForActionBar);

        // ic_volume_up: icon while speaking is enabled, ic_volume_off: icon while disabled
        boolean isSpeakMessage = PreferenceStore.isSpeakMessageEnabled();
        // The initial state is applied before the listener is attached, so setChecked here does
        // not write the preference back.
        if (isSpeakMessage) {
            icon.setImageResource(R.drawable.ic_volume_up);
            switchCompat.setChecked(true);
        } else {
            icon.setImageResource(R.drawable.ic_volume_off);
            switchCompat.setChecked(false);
        }

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle saves the new preference and swaps the icon to match.
                if (isChecked) {
                    PreferenceStore.setSpeakMessage(true);
                    icon.setImageResource(R.drawable.ic_volume_up);
                } else {
                    PreferenceStore.setSpeakMessage(false);
                    icon.setImageResource(R.drawable.ic_volume_off);
                }
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setMainTitle(getString(R.string.message_menu));

        final View view = inflater.inflate(R.layout.fragment_atam_messages, container, false);

        // Only hour, minute and second are reset, so the date stays today in Rome time.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Rome"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        this.startOfDay = c.getTime();

        this.messageList = view.findViewById(R.id.news_list);
        // Without a network only a toast appears, and the list relies on the cached rows shown by
        // onResume.
        if (ConnectivityHelper.isNetworkAvailable(getContext())) {
            loadMessages(false);    // primo avvio
        }
        else
            Toast.makeText(getContext(),R.string.toast_text_no_internet_connection,Toast.LENGTH_SHORT).show();

        // Bound after the first loadMessages call, which is safe because that call uses the
        // non-refresh path and never touches refreshLayout.
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe without a network just stops the spinner and fetches nothing.
                if(ConnectivityHelper.isNetworkAvailable(getContext()))
                {
                    refreshLayout.setRefreshing(true);
                    loadMessages(true);
                }else
                    refreshLayout.setRefreshing(false);
            }
        });
        // The refresh spinner cycles through these four system colors.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        return view;
    }
}
