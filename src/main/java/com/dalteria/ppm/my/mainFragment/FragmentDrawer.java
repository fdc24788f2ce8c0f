/*
 * Builds the navigation drawer as a fragment with an expandable menu whose groups depend on the
 * user's roles, and swaps the fragment in R.id.frame when an entry is chosen. Group titles, child
 * lists and icons are parallel structures built by loadMenuItems in matching order and rendered by
 * DrawerAdapter. The adapter and the listener are static, so the selected group and child survive
 * the fragment being recreated. Plain groups navigate when expanded and check groups navigate on a
 * child click. Both paths wait 250 ms, recheck that the fragment is attached, replace the content,
 * close the drawer and notify the DrawerItemListener.
 */
package com.dalteria.ppm.my.mainFragment;

import app.screens.HomeFragment;
import app.screens.InfoFragment;
import app.screens.MessagesFragment;
import app.screens.ParkingScanFragment;
import app.screens.ScannerFragment;
import app.screens.UserProfileFragment;
import app.screens.WebViewFragment;
import app.util.ConnectivityHelper;
import app.util.PreferenceStore;

import app.adapter.DrawerAdapter;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentDrawer extends Fragment {
    /**
     * Static, so a recreated drawer reads the previous selection from the old adapter in
     * onCreateView and onResume.
     */
    public static DrawerAdapter adapter;
    /**
     * Shared by all instances; the listener set last is the one every drawer notifies, and it must
     * be set before the user picks an entry.
     */
    public static DrawerItemListener itemListener;
    ExpandableListView expandableListView;
    List<String> groupTitles;
    HashMap<String, List<String>> childTitles;
    List<Drawable> groupIcons;
    /**
     * Kept in step by the drawer toggle. While it is false, state changes reset the list adapter
     * and sliding expands the selected group.
     */
    boolean drawerOpened = false;
    /**
     * Defaults for a first adapter; onCreateView overwrites them from an earlier adapter when one
     * exists.
     */
    int selectedGroup = 0;
    int selectedChild = 0;
    private DrawerLayout drawerLayout;
    private View drawerContentView;
    private ActionBarDrawerToggle drawerToggle;
    private boolean adapterReady = false;

    /**
     * A LinkedHashMap keeps insertion order, so its keys (groupTitles) and groupIcons line up by
     * index. With only the parking role the groups are Home, Parking, Messages, Profile, Info at
     * positions 0 to 4. Positions shift with roles, so groups are matched by title elsewhere.
     * Titles must be distinct, because a repeated key would replace the earlier entry while still
     * adding an icon, which would misalign icons and titles.
     */
    private void loadMenuItems() {
        groupIcons = new ArrayList<>();
        LinkedHashMap<String, List<String>> items = new LinkedHashMap<>();

        // Both check groups offer the same three children; the click handlers map positions 0, 1
        // and 2 to the scanner, the statistics page and the history page.
        List<String> ticketChildTitles = new ArrayList<>();
        ticketChildTitles.add(getString(R.string.start_check));
        ticketChildTitles.add(getString(R.string.statistics));
        ticketChildTitles.add(getString(R.string.historical));

        List<String> parkingChildTitles = new ArrayList<>();
        parkingChildTitles.add(getString(R.string.start_check));
        parkingChildTitles.add(getString(R.string.statistics));
        parkingChildTitles.add(getString(R.string.historical));


        // A group with an empty child list is opened through the group-expand listener, since it
        // has no children to click.
        items.put(getString(R.string.home_menu), new ArrayList<String>());
        groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.home));

        if (PreferenceStore.isTicketCollector()) {
            items.put(getString(R.string.ticket_check_menu), ticketChildTitles);
            groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.ticket));
        }

        if (PreferenceStore.isParkingController()) {
            items.put(getString(R.string.parking_check_menu), parkingChildTitles);
            groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.car));
        }

        items.put(getString(R.string.message_menu), new ArrayList<String>());
        groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.envelope_open));

        items.put(getString(R.string.profile_menu), new ArrayList<String>());
        groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.user));

        items.put(getString(R.string.info_menu), new ArrayList<String>());
        groupIcons.add(ContextCompat.getDrawable(getContext(), R.drawable.info));

        // The field is typed as HashMap but holds the LinkedHashMap, so its key order stays the
        // insertion order.
        childTitles = items;
        groupTitles = new ArrayList<String>(childTitles.keySet());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMenuItems();
        // Rebuilds the menu so role changes made while away appear, and carries the previous
        // adapter's selected group and child into the new one.
        adapter = new DrawerAdapter(getContext(), groupIcons, groupTitles, childTitles, adapter.getSelectedGroup(), adapter.getSelectedChild());
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void setItemListener(DrawerItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * fragmentId is the id of the drawer view in the activity layout and is used later to close
     * it. Call this after onCreateView, because the toggle callbacks use expandableListView, and
     * only from a MainActivity, because of the cast below.
     */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerContentView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
                drawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
                drawerOpened = false;
            }

            // Does not call super. Whenever the state changes while the drawer is closed,
            // including the start of an opening drag, the list is given the populated adapter,
            // replacing the empty one from onCreateView.
            @Override
            public void onDrawerStateChanged(int newState) {

                if (!drawerOpened)
                    expandableListView.setAdapter(adapter);

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer opens: an offset of 0 gives alpha 1 and an
                // offset of 1 gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
                if (!drawerOpened) {

                    int groupPos = adapter.getSelectedGroup();
                    // Expands only groups that have children, because expanding a plain group
                    // fires the expand listener and would navigate.
                    if (adapter.getChildrenCount(groupPos) > 0 && !expandableListView.isGroupExpanded(groupPos)) {
                        expandableListView.expandGroup(groupPos);
                    }
                }
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);

        // Runs after the current layout pass so syncState matches the toggle icon to the drawer's
        // open state. The menu icon is then applied, and this step is skipped if the fragment has
        // left its activity.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
                if (getActivity() != null)
                    ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle can update for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the menu data before onCreateView hands it to the adapter.
        loadMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Carries the selection over from an earlier instance's adapter, since that field is
        // static.
        if (adapter != null) {
            selectedGroup = adapter.getSelectedGroup();
            selectedChild = adapter.getSelectedChild();
        }
        // Stored but not shown yet; onResume or the drawer toggle puts it on the list.
        adapter = new DrawerAdapter(getContext(), groupIcons, groupTitles, childTitles, selectedGroup, selectedChild);


        expandableListView = layout.findViewById(R.id.expandableListView);
        // Starts empty. The populated adapter is set later, in onResume and whenever the
        // drawer changes state while closed.
        expandableListView.setAdapter(new DrawerAdapter(getContext(), groupIcons, new ArrayList<String>(), new HashMap<String, List<String>>(), 0));

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Plain groups open by being expanded, and each is matched by title because positions
            // depend on roles. Any other group, which means the two check groups, returns without
            // navigating and stays expanded to show its children.
            public void onGroupExpand(final int groupPosition) {
                Handler handler = new Handler();
                // The Handler is bound to the main thread's looper, so the runnable runs there 250
                // ms later. groupPosition is resolved against groupTitles at that moment, which
                // onResume may have rebuilt in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the screen has gone or its state is saved.
                        if (!isAdded() || getFragmentManager().isStateSaved())
                            return;
                        Fragment fragment;
                        if (groupTitles.get(groupPosition).equals(getString(R.string.home_menu))) {
                            adapter.selectGroup(groupPosition);
                            fragment = new HomeFragment();
                        } else if (groupTitles.get(groupPosition).equals(getString(R.string.message_menu))) {
                            adapter.selectGroup(groupPosition);
                            fragment = new MessagesFragment();
                        } else if (groupTitles.get(groupPosition).equals(getString(R.string.profile_menu))) {
                            adapter.selectGroup(groupPosition);
                            fragment = new UserProfileFragment();
                        } else if (groupTitles.get(groupPosition).equals(getString(R.string.info_menu))) {
                            adapter.selectGroup(groupPosition);
                            fragment = new InfoFragment();
                        } else
                            return;

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, fragment);
                        // commit schedules the replace. The isStateSaved check above matters
                        // because committing after state is saved throws.
                        transaction.commit();
                        drawerLayout.closeDrawer(drawerContentView);
                        // Reports the position in the role-dependent list: Messages is 1 with no
                        // check roles and 3 with both.
                        itemListener.onItemSelected(groupPosition);
                    }
                }, 250);
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });


        // Only the ticket and parking groups have children. Each click schedules the same guarded
        // 250 ms navigation, with the screen chosen by childPosition.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(final ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                Handler handler;
                if (groupTitles.get(groupPosition).equals(getString(R.string.ticket_check_menu))) {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isAdded() || getFragmentManager().isStateSaved())
                                return;
                            // Marks the child as selected before connectivity is checked, so an
                            // offline tap on Statistics still moves the highlight even though no
                            // screen opens.
                            adapter.selectChild(groupPosition, childPosition);

                            Fragment fragment;
                            switch (childPosition) {
                                case 0:
                                    fragment = new ScannerFragment();
                                    break;
                                case 1:
                                    // Both web entries need the network. When offline, a toast
                                    // replaces navigation and the drawer stays open.
                                    if (ConnectivityHelper.isNetworkAvailable(getContext())) {
                                        fragment = new WebViewFragment();
                                        Bundle args = new Bundle();
                                        // The page address and title travel as fragment arguments
                                        // under these two keys, which the receiving fragment must
                                        // read.
                                        args.putString("WEBVIEW_URL", "https://service.example/api/v2/scans/report?period=this_month");
                                        args.putString("WEBVIEW_TITLE", getString(R.string.statistics));
                                        fragment.setArguments(args);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (ConnectivityHelper.isNetworkAvailable(getContext())) {
                                        fragment = new WebViewFragment();
                                        Bundle args = new Bundle();
                                        args.putString("WEBVIEW_URL", "https://service.example/api/v2/scans/list?period=this_month");
                                        args.putString("WEBVIEW_TITLE", getString(R.string.historical));
                                        fragment.setArguments(args);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, fragment);
                            transaction.commit();
                            drawerLayout.closeDrawer(drawerContentView);
                            itemListener.onItemSelected(groupPosition);
                        }
                    }, 250);
                    // Returning false leaves the click unconsumed, so the list's default
                    // child-click handling still runs.
                    return false;
                } else if (groupTitles.get(groupPosition).equals(getString(R.string.parking_check_menu))) {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isAdded() || getFragmentManager().isStateSaved())
                                return;
                            adapter.selectChild(groupPosition, childPosition);

                            Fragment fragment;
                            switch (childPosition) {
                                case 0:
                                    fragment = new ParkingScanFragment();
                                    break;
                                case 1:
                                    if (ConnectivityHelper.isNetworkAvailable(getContext())) {
                                        fragment = new WebViewFragment();
                                        Bundle args = new Bundle();
                                        args.putString("WEBVIEW_URL", "https://service.example/api/v2/parking/scans/report?period=this_month");
                                        args.putString("WEBVIEW_TITLE", getString(R.string.statistics));
                                        fragment.setArguments(args);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (ConnectivityHelper.isNetworkAvailable(getContext())) {
                                        fragment = new WebViewFragment();
                                        Bundle args = new Bundle();
                                        args.putString("WEBVIEW_URL", "https://service.example/api/v2/parking/scans/list?period=this_month");
                                        args.putString("WEBVIEW_TITLE", getString(R.string.historical));
                                        fragment.setArguments(args);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, fragment);
                            transaction.commit();
                            drawerLayout.closeDrawer(drawerContentView);
                            itemListener.onItemSelected(groupPosition);
                        }
                    }, 250);
                } else {
                    return false;
                }
                return false;
            }


        });

        return layout;
    }

    /**
     * Implemented by the host, which receives the chosen group position after the content replace
     * has been committed and the drawer asked to close.
     */
    public interface DrawerItemListener {
        void onItemSelected(int groupPosition);
    }

}
