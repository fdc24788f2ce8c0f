/*
 * Stand-in for fr.ganfra:material-spinner, which no package registry here serves. It keeps the
 * library's contract that the app relies on: position 0 is a hint row (the android:prompt text),
 * the adapter's items follow from position 1, getSelectedItem() is null while the hint is
 * selected, and an error text can be set and read.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {
    private CharSequence error;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getError() {
        return error;
    }

    public void setError(CharSequence error) {
        this.error = error;
        // redraws the hint row in the error colour
        if (getAdapter() instanceof HintAdapter)
            ((HintAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(new HintAdapter(adapter));
    }

    /** Puts the hint row before the wrapped adapter's items. */
    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : items.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : items.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : items.getView(position - 1, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent) : items.getDropDownView(position - 1, reusable(convertView), parent);
        }

        /** The hint row is never handed to the wrapped adapter for reuse. */
        private View reusable(View convertView) {
            return convertView != null && convertView.getTag() == this ? null : convertView;
        }

        private View hintView(ViewGroup parent) {
            TextView hint = new TextView(parent.getContext());
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            hint.setPadding(padding, padding, padding, padding);
            hint.setText(getPrompt());
            hint.setTextColor(error != null ? Color.RED : Color.GRAY);
            hint.setTag(this);
            return hint;
        }
    }
}
