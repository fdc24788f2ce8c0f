/*
 * Sets the host activity's title to the home menu label and inflates the home layout; the cast
 * means this fragment must be hosted by MainActivity.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;

/**
 * The start screen shown below the drawer.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setMainTitle(getString(R.string.home_menu));
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
