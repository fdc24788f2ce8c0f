/*
 * Hosts the main screen: a toolbar with a navigation drawer toggle and a content frame that starts
 * with HomeFragment on a fresh launch. When launched from a notification whose FROM_NOTIFICATION
 * extra names the occupied parkings screen, the frame switches to ParkingScanFragment and the
 * drawer's static adapter highlights a row chosen by the user's roles. Back first closes an open
 * drawer, then needs a second press within two seconds to leave, resetting the drawer selection to
 * the first row on exit. setMainTitle changes the toolbar title once onCreate has found the view.
 */
package com.dalteria.ppm.my.activity;

import app.screens.HomeFragment;
import app.screens.ParkingScanFragment;
import app.util.PreferenceStore;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;

/**
 * Acts as the drawer's item listener, but onItemSelected is empty, so a drawer selection triggers
 * no action in this class.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.DrawerItemListener {

    /** Main Title TextView */
    public TextView titleView;
    /**
     * Valid only after onCreate has assigned titleView; before that the field is null.
     */
    public void setMainTitle(String title) {
        titleView.setText(title);
    }


    /** Fragment managing the behaviors, interactions and presentation of the navigation drawer. */
    private FragmentDrawer drawerFragment;

    /** Drawer layout */
    public DrawerLayout drawerLayout;

    /** Time of the last back key press */
	long lastBackPressTime;

    /** CurrentFragment */
	Fragment currentFragment;

    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {

            long currentTime = System.currentTimeMillis();

            // lastBackPressTime starts at 0, so the first press always shows the toast; a press at
            // 10000 ms then one at 11500 ms exits (gap 1500 ≤ 2000), while one at 12500 ms shows
            // the toast again and restarts the window.
            if (currentTime - lastBackPressTime > 2000) {
                Toast.makeText(MainActivity.this,
                        getString(R.string.exit_confirm),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            } else {
                // The adapter is a static field, so without this reset its selection would outlive
                // this activity for as long as the process lives.
                FragmentDrawer.adapter.setSelectedPosition(0);

                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));


        // Set standard action bar
        setSupportActionBar(myToolbar);


        // Set main title
        titleView = findViewById(R.id.main_title);

        
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Set the drawer toggle as the DrawerListener.
        drawerLayout.setDrawerListener(mDrawerToggle);

        // Sync the toggle state
        mDrawerToggle.syncState();

        // The drawer fragment comes from the layout, so it can only be found after setContentView,
        // and it must be set up before the listener is attached.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setupDrawer(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), myToolbar);
        drawerFragment.setItemListener(this);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_logo);


        // On recreation the fragment manager restores the previous fragment, so HomeFragment is
        // added only on a fresh start and currentFragment stays null after recreation.
        if (savedInstanceState == null) {
            currentFragment = new HomeFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame, currentFragment);
            fragmentTransaction.commit();
        }


        Bundle extras = getIntent().getExtras();

        // Open the parking screen when started from a notification, not again when recreated
        if (extras != null && savedInstanceState == null) {
            String from = extras.getString("FROM_NOTIFICATION");

            if (from != null) {

                if (from.equals("OccupiedParkingsFragment")) {

                    ParkingScanFragment parkingScanFragment = new ParkingScanFragment();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame, parkingScanFragment);
                    fragmentTransaction.commit();


                    // The highlighted drawer row depends on the roles: index 2 when the user is
                    // both ticket collector and parking controller, index 1 otherwise.
                    if (PreferenceStore.isTicketCollector() && PreferenceStore.isParkingController()) {
                        FragmentDrawer.adapter.selectItem(2,0);
                    }
                    else {
                        FragmentDrawer.adapter.selectItem(1,0);
                    }



                }

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
