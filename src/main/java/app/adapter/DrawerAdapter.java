/*
 * Feeds an ExpandableListView with drawer groups, each with a title and an icon, and with children
 * looked up by the group's title in childTitles. selectedGroup and selectedChild hold the one
 * highlighted entry. Every select method funnels into selectItem(int, int), which stores both
 * values and calls notifyDataSetChanged so that visible rows are rebound. Group and child views
 * read the selection at bind time, so a row is bold and primary-coloured only while it matches.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalteria.ppm.my.R;

import java.util.HashMap;
import java.util.List;

/**
 * Drawer menu: groups with an icon, optional children, and one highlighted entry. A selected
 * group without a selected child has child -1.
 */
public class DrawerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<Drawable> groupIcons;
    private final List<String> groupTitles;
    /**
     * Keyed by group title, not position, so two groups with the same title share one child list.
     */
    private final HashMap<String, List<String>> childTitles;
    private int selectedGroup;
    /**
     * -1 means the group itself is selected rather than one of its children.
     */
    private int selectedChild;

    public DrawerAdapter(Context context, List<Drawable> groupIcons, List<String> groupTitles,
                         HashMap<String, List<String>> childTitles, int selectedGroup, int selectedChild) {
        this.context = context;
        this.groupIcons = groupIcons;
        this.groupTitles = groupTitles;
        this.childTitles = childTitles;
        this.selectedGroup = selectedGroup;
        this.selectedChild = selectedChild;
    }

    public DrawerAdapter(Context context, List<Drawable> groupIcons, List<String> groupTitles,
                         HashMap<String, List<String>> childTitles, int selectedGroup) {
        // Starts with no child selected.
        this(context, groupIcons, groupTitles, childTitles, selectedGroup, -1);
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public int getSelectedChild() {
        return selectedChild;
    }

    /**
     * selectGroup, selectItem(int) and setSelectedPosition all do the same thing: select a group
     * and clear the child.
     */
    public void selectGroup(int groupPosition) {
        selectItem(groupPosition, -1);
    }

    public void selectChild(int groupPosition, int childPosition) {
        selectItem(groupPosition, childPosition);
    }

    public void selectItem(int groupPosition) {
        selectItem(groupPosition, -1);
    }

    public void selectItem(int groupPosition, int childPosition) {
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        // Without this, rows already on screen keep their old highlight until they are scrolled
        // out and rebound.
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int groupPosition) {
        selectItem(groupPosition, -1);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are looked up by the group's title, so the map needs a list for every title,
        // including an empty one for a group without children.
        return childTitles.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return childTitles.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in each group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; its title, icon and highlight are all set again
        // below, so nothing carries over from the group it showed before.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_group_item, parent, false);
        TextView title = convertView.findViewById(R.id.drawer_title);
        title.setText(getGroup(groupPosition));
        ((ImageView) convertView.findViewById(R.id.drawer_icon)).setImageDrawable(groupIcons.get(groupPosition));
        highlight(title, groupPosition == selectedGroup);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_child_item, parent, false);
        TextView title = convertView.findViewById(R.id.drawer_child_title);
        title.setText(getChild(groupPosition, childPosition));
        // A child is highlighted only when both indices match, so with selectedChild at -1 no
        // child of the selected group is bold.
        highlight(title, groupPosition == selectedGroup && childPosition == selectedChild);
        return convertView;
    }

    private void highlight(TextView title, boolean selected) {
        // Weight and colour are set in both directions on every bind, so a recycled view never
        // keeps a previous highlight.
        title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(ContextCompat.getColor(context, selected ? R.color.colorPrimary : R.color.black));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
