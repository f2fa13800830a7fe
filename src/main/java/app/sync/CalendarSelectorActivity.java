package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mtn.savemycontacts.R;
import com.cylevan.o3sis.ScreenAuthWaiting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity class showing and handling selectable calendars.
 */
public class CalendarSelectorActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    // Host View to display calendar information.
    private ExpandableListView listView;
    // List of available calendars.
    private ArrayList calendars;
    // List of available calendars grouped by token.
    private Hashtable<String, List<AccountInfo>> calendarsByGroup;
    // Set of chilren elements belonging to a group.
    private AccountInfo children[][];
    // Set of group elements containing children elements.
    private String groupNames[];

    //HashMap to store selected calendars
    private HashMap selectedCalendars;

    private boolean changed;

    @Override
    public void onCreate(Bundle icicle) {
        // Set before super.onCreate, so BaseActivity.onCreate already sees false.
        initializing = false;

        super.onCreate(icicle);
        setContentView(R.layout.screen_calendar_selector);

        setTitle(AppConfig.getResourceString(R.string.btn_select_calendars));

        listView = (ExpandableListView)findViewById(android.R.id.list);
        changed = false;

        TextView txt = (TextView)findViewById(R.id.txtNoGroups);

        // A null or empty result leaves the adapter unset and selectedCalendars, children and
        // groupNames null. Since no checkbox exists, changed stays false and onBackPressed never
        // reads the map.
        calendars = ScreenAuthWaiting.AccountActivationCallback.queryCalendars(getContentResolver());
        if (null != calendars && calendars.size() > 0) {
            txt.setVisibility(View.GONE);

            // Group calendars by their token.
            calendarsByGroup = new Hashtable<>();
            // Calendars sharing a token form one group, keeping their list order within the group.
            for (AccountInfo ei: (ArrayList<AccountInfo>)calendars) {
                String tok = ei.token;
                List<AccountInfo> lst = calendarsByGroup.get(tok);
                if (null == lst) {
                    lst = new ArrayList<>();
                    calendarsByGroup.put(tok, lst);
                }
                lst.add(ei);
            }

            // Maps each calendar label to its Boolean selection state, including entries not shown
            // in this list.
            selectedCalendars = ScreenAuthWaiting.AccountActivationCallback.loadCalendarSelection(this);

            // Setup host view and its data adapter.
            children = new AccountInfo[calendarsByGroup.size()][];
            Enumeration<String> keys = calendarsByGroup.keys();
            groupNames = new String[calendarsByGroup.size()];
            int cntr = 0;
            while(keys.hasMoreElements()) {
                groupNames[cntr] = keys.nextElement();

                AccountInfo newList[] = new AccountInfo[calendarsByGroup.get(groupNames[cntr]).size()];
                int cntr2 = 0;
                for (AccountInfo eI: calendarsByGroup.get(groupNames[cntr])) {
                    newList[cntr2++] = eI;
                }

                children[cntr] = newList;
                cntr++;
            }
            listView.setAdapter(new CalendarListAdapter());
            listView.setDivider(getResources().getDrawable(R.drawable.divider_grey_white));
            // Zero divider height hides the divider drawable between rows.
            listView.setDividerHeight(0);
            this.listView.setSelector(R.drawable.spacer);
        } else {
            // Inform user that no calendars are available.
            txt.setVisibility(View.VISIBLE);
        }

        // Defaults to RESULT_CANCELED. Only saving a changed selection on back switches it to
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Event handler for back button press.  Saves the selected calendars, if changed.
     */
    @Override
    public void onBackPressed() {
        // Serialises every map entry as label#value joined by ';'. For example, {a=true, b=false}
        // gives "a#true;b#false", in HashMap order.
        if(changed) {
            // only do processing when active list has changed
            // i.e. there is an selection change
            Map selectMap = selectedCalendars;

            StringBuffer selectedCalendarIds = new StringBuffer();
            Iterator iter = selectMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                selectedCalendarIds.append((String) entry.getKey());
                selectedCalendarIds.append("#");
                selectedCalendarIds.append(entry.getValue());
                selectedCalendarIds.append(";");
            }

            // The trailing ';' is removed. An empty map stores an empty string.
            if (selectedCalendarIds.length() > 0) {
                selectedCalendarIds.deleteCharAt(selectedCalendarIds.length() - 1);
            }
            SharedPreferences.Editor editor = getSharedPreferences("selectedCalendarStorageNew", MODE_PRIVATE).edit();
            editor.putString("selectedCalendar", selectedCalendarIds.toString());
            // commit writes synchronously, so the value is persisted before the result is
            // delivered.
            editor.commit();

            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // Without a change, nothing is saved and the result stays RESULT_CANCELED.
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // Any toggle marks the list as changed, even one that restores the original state.
        changed = true;
        String tag = (String) buttonView.getTag();

        // Only CheckBox instances update the map. Other CompoundButtons still set changed.
        if(buttonView instanceof CheckBox) {
            // Keyed by the row tag, which holds the calendar label.
            selectedCalendars.put(tag, isChecked);
        }
    }

    /**
     * Account list adapter for calendar selector.
     */
    public final class CalendarListAdapter extends BaseExpandableListAdapter {
        private CalendarSelectorActivity activity;
        public CalendarListAdapter() {
            super();
            activity = CalendarSelectorActivity.this;
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            return activity.children[groupPosition][childPosition];
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // Ids are positions. They stay stable because children and groupNames are built once
            // in onCreate and never modified.
            return childPosition;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return activity.children[groupPosition].length;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                       View convertView, ViewGroup parent) {
            View row = convertView;

            if (null == convertView) {
                // Get a layout inflater from the activity's context
                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = layoutInflater.inflate(R.layout.view_simple_checked_list, null);
            }

            // Rows are recycled, so every field below must be set again on each call.
            CompoundButton checkBox = (CompoundButton) row.findViewById(R.id.checkbox);

            AccountInfo eI = (AccountInfo)getChild(groupPosition, childPosition);
            // The row shows eI.url, but selection is keyed by eI.label.
            checkBox.setText(eI.url);
            // The tag is set before setChecked, so any callback fired on a recycled row already
            // sees the new label.
            checkBox.setTag(eI.label);
            checkBox.setChecked(ScreenAuthWaiting.AccountActivationCallback.isCalendarSelected(activity.selectedCalendars,
                    eI.label));
            // On a freshly inflated row the listener is attached after setChecked, so the initial
            // state does not trigger onCheckedChanged.
            checkBox.setOnCheckedChangeListener(activity);

            return row;
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return activity.groupNames[groupPosition];
        }

        @Override
        public final int getGroupCount() {
            return activity.groupNames.length;
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View row = convertView;

            if (null == convertView) {
                // Get a layout inflater from the activity's context
                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = layoutInflater.inflate(R.layout.view_simple_group_header, null);
            }

            TextView textView = (TextView) row.findViewById(R.id.textView);
            textView.setText(activity.groupNames[groupPosition]);

            return row;
        }

        @Override public final boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
        @Override public final boolean hasStableIds() { return true; }
    }
}
