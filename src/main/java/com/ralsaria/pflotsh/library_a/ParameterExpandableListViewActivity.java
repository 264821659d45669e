/*
 * Presents a two-level menu of weather layer choices and returns the one the user picks to the
 * activity that started it. WeatherHelper.menuItems turns a menu key into a flat array of
 * label/value pairs. ParameterAdapter builds the top rows from the key passed in EXTRA_TYPE. Each
 * group whose value starts with "menu_" gets children that are small FullHeightExpandableListViews
 * backed by NestedParameterAdapter. Both levels report clicks to this activity, so a tap on a row
 * with no children ends it through finishWithResult with that row's pair. On start the value from
 * EXTRA_OLD_TYPE is highlighted and its group expanded, and each row's arrow opens
 * StormDetailActivity for that layer.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Serves as the click listener for the top list and for every nested list built in
 * ParameterAdapter.getChildView, so choosing an entry at any depth goes through the same two
 * callbacks.
 */
public class ParameterExpandableListViewActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener
{
    /**
     * Intent extra holding the currently chosen type; it decides which row is highlighted and
     * which group opens on start.
     */
    public static String EXTRA_OLD_TYPE = "com.ralsaria.pflotsh.oldType";
    /**
     * Intent extra holding the menu key whose items become the top-level groups.
     */
    public static String EXTRA_TYPE     = "com.ralsaria.pflotsh.type";
    /**
     * Read once in onCreate and used by both inner adapters, which as inner classes read this
     * field directly when a row's type equals their selectedKey.
     */
    private int          highlightColor;
    /**
     * Top-level list; expandGroupAt acts on this one, never on the nested lists.
     */
    ExpandableListView   listView;


    /**
     * choice must be a two-element label/value pair as built by getGroup or getChild; index 0 goes
     * out as "description" and index 1 as "type".
     */
    private void finishWithResult(String[] choice)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("description", choice[0]);
        returnIntent.putExtra("type", choice[1]);
        setResult(RESULT_OK, returnIntent);
        finish();

        /*
         * Turn off animation when closing activity
         */
        overridePendingTransition(0, 0);
    }


    /**
     * Looks a drawable up by resource name instead of by id, so icon names can be built from menu
     * values at run time. Returns null when no such resource exists, and
     * ImageView.setImageDrawable(null) then shows no icon.
     */
    public Drawable getDrawable(String key)
    {

        Resources res = getResources();

        // getIdentifier returns 0 when no resource of that name and type exists in this package,
        // which is why 0 is the not-found test below.
        int iconId = res.getIdentifier(key, "drawable", this.getPackageName());
        if (iconId == 0)
        {
            Log.e("pflotshStorm", "String " + key + " not found in translations");
            return null;
        }
        return res.getDrawable(iconId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /*
         * Set colors
         */
        highlightColor = getResources().getColor(R.color.highlight);

        setContentView(R.layout.activity_parameter);
        /*
         * Get data from Intent
         */
        String oldType = getIntent().getStringExtra(EXTRA_OLD_TYPE);
        String productType = getIntent().getStringExtra(EXTRA_TYPE);

        /*
         * Initialize Views
         */
        listView = findViewById(R.id.list_view);

        /*
         * Init Adapter and set List
         */
        ParameterAdapter adapter = new ParameterAdapter();
        // Adapter data has to be in place before setAdapter, because the adapter keeps no
        // DataSetObserver and so could not tell the list about later changes.
        adapter.setData(productType);
        // A null oldType is allowed here; equals against null is false, so nothing is highlighted.
        adapter.setSelectedKey(oldType);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        // Row separation comes from the divider view inside each row layout, shown or hidden per
        // row, so the list's own divider is removed.
        listView.setDividerHeight(0);

        /*
         * if current object is in sub menu expand this menu automatically
         */
        int[] expandIndex = WeatherHelper.findLayerPosition(oldType, productType);
        // findLayerPosition returns a {group, child} pair locating oldType inside the productType
        // menu.
        int groupPosition = expandIndex[0];
        int childPosition = expandIndex[1];
        // findLayerPosition gives -1 in the child slot when oldType is not inside a submenu.
        // Nothing is expanded then.
        if (childPosition != -1)
        {
            expandGroupAt(groupPosition);
        }
    }

    /**
     * For a group with no children the tap counts as a choice. Returning true consumes it so the
     * list does not try to expand the row. Returning false for groups with children leaves the
     * default expand and collapse behaviour in place.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        if (parent.getExpandableListAdapter().getChildrenCount(groupPosition) == 0)
        {
            // getGroup of both adapters returns a fresh String[2] of label and value, which is
            // what finishWithResult expects.
            String[] selected = (String[]) parent.getExpandableListAdapter().getGroup(groupPosition);
            finishWithResult(selected);
            return true;
        }
        return false;
    }


    /**
     * Resolves a string resource by name so menu labels can serve as translation keys. When the
     * name is missing, or getString throws, the key itself is returned, so a row shows the raw key
     * rather than nothing.
     */
    public String getLocalizedString(String key)
    {

        Resources res = getResources();

        int stringId = res.getIdentifier(key, "string", this.getPackageName());
        if (stringId == 0)
        {
            Log.e("pflotshStorm", "String " + key + " not found in translations");
            return key;
        }

        try
        {

            return getString(stringId);
        } catch (Exception e)
        {
            Log.e("superhd", "Could not find: " + key);
            return key;
        }
    }


    /*
     * Expand the group at an position in ListView
     * 
     * @param index Index of group
     */
    public void expandGroupAt(int index)
    {
        // index is a top-level group position; expandGroup on a position outside the adapter's
        // range is left to ExpandableListView.
        listView.expandGroup(index);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // Reached only for groups with children, whose getChild branch returns a label/value
        // String[].
        String[] selected = (String[]) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        finishWithResult(selected);

        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Backs one nested list shown inside a top-level child row. Its groups are the entries of one
     * submenu, or a single entry when the label is not itself a menu key.
     */
    class NestedParameterAdapter implements ExpandableListAdapter
    {
        String[] data;
        /**
         * Type compared with each row value to pick the highlighted row.
         */
        String   selectedKey;
        int      parentIndex;

        /*
         * Set Data for adapter
         * 
         * @param label menu key or label of a single entry
         * 
         * @param value value used when label is no menu
         */
        public void setData(String label, String value)
        {
            data = WeatherHelper.menuItems(label);

            if (data == null)
            {
                data = new String[] { label, value };
            }
        }


        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // data holds label at even indices and value at odd ones; for group 2 the value is
            // data[5] and the label data[4].
            int typeIndex = groupPosition * 2 + 1;
            if (data[typeIndex].startsWith("menu_"))
            {
                String[] sub = WeatherHelper.menuItems(data[typeIndex]);

                // Child n maps to sub[2n] and sub[2n+1]; child 1, for instance, takes sub[2] and
                // sub[3].
                return new String[] { sub[childPosition * 2], sub[childPosition * 2 + 1] };
            }
            return 0;
        }


        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }


        /**
         * Builds a fresh row on every call and ignores convertView, so no recycled row keeps an
         * older highlight or visibility state.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {

            // For groups with no children ExpandableListView never asks for a child view, so this
            // early return is reached only on direct calls.
            if (getChildrenCount(groupPosition) == 0)
            {
                return null;
            }
            String[] child = WeatherHelper.menuItems(data[groupPosition * 2 + 1]);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.parameter_row, null);
            // Nested rows are 60dp tall, against 56dp for top-level groups.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(60)));
            /*
             * Set Title
             */
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getLocalizedString(child[childPosition * 2]));

            /*
             * Set Icon
             */
            ImageView iconView = convertView.findViewById(R.id.icon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            // A 53dp start margin indents child icons past the 37dp used for this adapter's group
            // icons, showing the nesting depth.
            params.setMarginStart(dpToPx(53));
            iconView.setLayoutParams(params);
            iconView.setImageDrawable(getDrawable("menuairlevels"));

            /*
             * Set arrow
             */
            ImageView arrowView = convertView.findViewById(R.id.arrow);
            View dividerView = convertView.findViewById(R.id.divider);
            // Values starting with "menu" are submenus: they show the icon and keep a hidden arrow
            // that still takes up space. Leaf values hide the icon and show the arrow.
            if (child[childPosition * 2 + 1].startsWith("menu"))
            {
                iconView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.INVISIBLE);
            }
            else
            {
                iconView.setVisibility(View.INVISIBLE);
                arrowView.setVisibility(View.VISIBLE);
                // The divider appears only under rows whose value starts with "menu".
                dividerView.setVisibility(View.GONE);
                /*
                 * Highlight if key matches selectedKey
                 */
                if (child[childPosition * 2 + 1].equals(selectedKey))
                {
                    convertView.setBackgroundColor(highlightColor);
                }
            }
            // The arrow's caption follows the arrow's visibility, so both appear or vanish
            // together.
            convertView.findViewById(R.id.arrow_label).setVisibility(arrowView.getVisibility());
            // The listener captures the final childPosition and the child array from this call, so
            // each row opens details for its own entry.
            arrowView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    // "RADARPR" is sent as "SWEEP_V". Other child values go through unchanged,
                    // whereas the group arrow below replaces "/" with "_".
                    if (child[childPosition * 2 + 1].equals("RADARPR"))
                    {
                        intent.putExtra("type", "SWEEP_V");
                    }
                    else
                    {
                        intent.putExtra("type", child[childPosition * 2 + 1]);
                    }
                    startActivity(intent);
                }
            });
            return convertView;
        }


        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Only values starting with "menu_" have children; the count is the number of
            // label/value pairs in the submenu, so 6 entries give 3 children.
            int typeIndex = groupPosition * 2 + 1;
            if (data[typeIndex].startsWith("menu_"))
            {
                String[] sub = WeatherHelper.menuItems(data[typeIndex]);

                // Integer division drops an unpaired trailing entry; 7 entries still give 3
                // children.
                return sub.length / 2;
            }
            return 0;
        }


        /**
         * Every group and child reports the same combined id, 0.
         */
        @Override
        public long getCombinedChildId(long groupId, long childId)
        {
            return 0;
        }


        @Override
        public long getCombinedGroupId(long groupId)
        {
            return 0;
        }


        @Override
        public Object getGroup(int groupPosition)
        {
            // A new array is built on every call, so callers can keep it after the list changes.
            String[] group = new String[2];
            group[0] = data[groupPosition * 2];
            group[1] = data[groupPosition * 2 + 1];
            return group;
        }


        @Override
        public int getGroupCount()
        {
            // Each group uses two array slots, so an array of 8 gives 4 groups.
            return data.length / 2;
        }


        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }


        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.parameter_row, null);
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(60)));
            /*
             * Set Title
             */
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getLocalizedString(data[groupPosition * 2]));

            /*
             * Set Icon
             */
            ImageView iconView = convertView.findViewById(R.id.icon);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            // Group icons sit 37dp in, less than the 53dp used for children.
            params.setMarginStart(dpToPx(37));
            iconView.setLayoutParams(params);
            iconView.setImageDrawable(getDrawable("menuairlevels"));

            /*
             * Set arrow
             */
            ImageView arrowView = convertView.findViewById(R.id.arrow);
            View dividerView = convertView.findViewById(R.id.divider);
            // Submenu groups drop the arrow completely (GONE, not INVISIBLE). Leaf groups show the
            // arrow and hide the icon instead.
            if (data[groupPosition * 2 + 1].startsWith("menu"))
            {
                arrowView.setVisibility(View.GONE);
            }
            else
            {
                arrowView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.INVISIBLE);
                dividerView.setVisibility(View.GONE);
                /*
                 * Highlight if key matches selectedKey
                 */
                if (data[groupPosition * 2 + 1].equals(selectedKey))
                {
                    convertView.setBackgroundColor(highlightColor);
                }
            }
            // Same pairing of caption and arrow visibility as in child rows.
            convertView.findViewById(R.id.arrow_label).setVisibility(arrowView.getVisibility());
            arrowView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    if (data[groupPosition * 2 + 1].equals("RADARPR"))
                    {
                        intent.putExtra("type", "SWEEP_V");
                    }
                    else
                    {
                        // Slashes become underscores before the type goes to StormDetailActivity;
                        // "a/b" is sent as "a_b".
                        intent.putExtra("type", data[groupPosition * 2 + 1].replace("/", "_"));
                    }
                    startActivity(intent);
                }
            });

            return convertView;
        }


        /**
         * Converts density-independent pixels to pixels and truncates the result; 60dp at density
         * 1.5 gives 90px.
         */
        private int dpToPx(int dp)
        {
            Resources r = getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
            return (int) px;
        }


        @Override
        public boolean hasStableIds()
        {
            return true;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }


        /**
         * Always reports data as present, even when the menu has no entries.
         */
        @Override
        public boolean isEmpty()
        {
            return false;
        }


        @Override
        public void onGroupCollapsed(int groupPosition)
        {
        }


        @Override
        public void onGroupExpanded(int groupPosition)
        {
        }


        /**
         * Observers are dropped, so the list is never told of changes after setAdapter; data must
         * be final before that call.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }


        /**
         * Reports that some items may be disabled.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }


        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }


        /**
         * Must be called before the adapter is attached, since a later change does not redraw
         * existing rows.
         */
        public void setSelectedKey(String selectedKey)
        {
            this.selectedKey = selectedKey;
        }
    }

    /**
     * Used for the child rows of the top list. Measuring with an AT_MOST height this large makes
     * the list size itself to the total height of its rows instead of a scrolling window, so the
     * nested list shows completely inside its parent row.
     */
    class FullHeightExpandableListView extends ExpandableListView
    {

        public FullHeightExpandableListView(Context context)
        {
            super(context);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
        }

    }

    /**
     * Backs the top-level list. Its groups are the entries of the EXTRA_TYPE menu. Each child of a
     * submenu group is rendered as a whole nested list so that a third level can open inside it.
     */
    public class ParameterAdapter implements ExpandableListAdapter
    {
        String[] data;
        String   selectedKey;


        /**
         * A null result from menuItems leaves data null, and the first getGroupCount call then
         * fails.
         */
        public void setData(String value)
        {
            data = WeatherHelper.menuItems(value);
        }


        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Same label/value layout as in NestedParameterAdapter: for group g the value is at
            // 2g+1.
            int typeIndex = groupPosition * 2 + 1;
            if (data[typeIndex].startsWith("menu_"))
            {

                String[] sub = WeatherHelper.menuItems(data[typeIndex]);

                return new String[] { sub[childPosition * 2], sub[childPosition * 2 + 1] };
            }

            // Groups without children never reach this branch through the list, since
            // getChildrenCount reports 0 for them.
            return 0;
        }


        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }


        /**
         * Each child of a submenu group is a new FullHeightExpandableListView, which opens in turn
         * when that child's label is itself a menu key.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {

            if (getChildrenCount(groupPosition) == 0)
            {
                return null;
            }
            String[] child = WeatherHelper.menuItems(data[groupPosition * 2 + 1]);
            // A new nested list and adapter are built on every call; convertView is not reused.
            FullHeightExpandableListView listView = new FullHeightExpandableListView(ParameterExpandableListViewActivity.this);
            NestedParameterAdapter adapter = new NestedParameterAdapter();
            // The nested list hides the default group expansion indicator; rows show their own
            // arrow and icon.
            listView.setGroupIndicator(null);
            // Hands the child's label and value to NestedParameterAdapter.setData, which treats
            // the label as a possible menu key.
            adapter.setData(child[childPosition * 2], child[childPosition * 2 + 1]);
            // Passing the same selectedKey down lets a chosen entry be highlighted at any depth.
            adapter.setSelectedKey(selectedKey);
            adapter.parentIndex = groupPosition;
            // Data and selected key are set before this call because the nested adapter ignores
            // observers.
            listView.setAdapter(adapter);
            // Clicks in the nested list reach the activity's callbacks, so nested leaf rows finish
            // the activity exactly as top-level ones do.
            listView.setOnChildClickListener(ParameterExpandableListViewActivity.this);
            listView.setOnGroupClickListener(ParameterExpandableListViewActivity.this);

            return listView;
        }


        @Override
        public int getChildrenCount(int groupPosition)
        {
            int typeIndex = groupPosition * 2 + 1;
            if (data[typeIndex].startsWith("menu_"))
            {
                String[] sub = WeatherHelper.menuItems(data[typeIndex]);

                // One child per label/value pair of the submenu.
                return sub.length / 2;
            }
            return 0;
        }


        @Override
        public long getCombinedChildId(long groupId, long childId)
        {
            return 0;
        }


        @Override
        public long getCombinedGroupId(long groupId)
        {
            return 0;
        }


        @Override
        public Object getGroup(int groupPosition)
        {
            String[] group = new String[2];
            group[0] = data[groupPosition * 2];
            group[1] = data[groupPosition * 2 + 1];
            return group;
        }


        @Override
        public int getGroupCount()
        {
            // Each group takes two array slots, so an odd trailing entry is left out.
            return data.length / 2;
        }


        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }


        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.parameter_row, null);
            // Top-level rows are 56dp tall.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56)));
            /*
             * Set Title
             */
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getLocalizedString(data[groupPosition * 2]));

            /*
             * Set Icon
             */
            ImageView iconView = convertView.findViewById(R.id.icon);

            // The icon name is the value lowercased with "/" and "_" removed; "ABC_D/E" becomes
            // "abcde", then "menuabcde" below.
            String icon = data[groupPosition * 2 + 1].toLowerCase().replace("/", "").replace("_", "");
            // This check runs on the already normalised name, so any value that normalises to
            // "radarmerged" takes the "menuradar" icon.
            if (icon.equals("radarmerged"))
            {
                icon = "radar";
            }
            // Values already starting with "menu", such as "menu_x" normalised to "menux", keep
            // their name; all others get the "menu" prefix.
            if (!icon.startsWith("menu"))
            {
                icon = "menu" + icon;
            }

            // A name with no matching drawable produces a logged error and an empty icon.
            iconView.setImageDrawable(getDrawable(icon));

            /*
             * Set arrow
             */
            ImageView arrowView = convertView.findViewById(R.id.arrow);
            View dividerView = convertView.findViewById(R.id.divider);
            // Submenu groups hide the arrow and show the divider; leaf groups do the reverse and
            // may be highlighted.
            if (data[groupPosition * 2 + 1].startsWith("menu"))
            {
                arrowView.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            }
            else
            {
                arrowView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
                /*
                 * Highlight if key matches selectedKey
                 */
                if (data[groupPosition * 2 + 1].equals(selectedKey))
                {
                    convertView.setBackgroundColor(highlightColor);
                }
            }
            // Same pairing of caption and arrow visibility as in the nested rows.
            convertView.findViewById(R.id.arrow_label).setVisibility(arrowView.getVisibility());

            arrowView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(ParameterExpandableListViewActivity.this, StormDetailActivity.class);
                    intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                    // Unlike the icon lookup above, these comparisons use the raw value and are
                    // case sensitive, so only the exact string "radarmerged" gets the special type
                    // "REFBrad_pubnc".
                    if (data[groupPosition * 2 + 1].equals("RADARPR"))
                    {
                        intent.putExtra("type", "SWEEP_V");
                    }
                    else if (data[groupPosition * 2 + 1].equals("radarmerged"))
                    {
                        intent.putExtra("type", "REFBrad_pubnc");
                    }
                    else
                    {
                        // Other values go out with "/" replaced by "_".
                        intent.putExtra("type", data[groupPosition * 2 + 1].replace("/", "_"));
                    }
                    startActivity(intent);
                }
            });

            return convertView;
        }


        /**
         * Same truncating conversion as in NestedParameterAdapter; 56dp at density 2.0 gives
         * 112px.
         */
        private int dpToPx(int dp)
        {
            Resources r = getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
            return (int) px;
        }


        @Override
        public boolean hasStableIds()
        {
            return true;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }


        @Override
        public boolean isEmpty()
        {
            return false;
        }


        @Override
        public void onGroupCollapsed(int groupPosition)
        {
        }


        @Override
        public void onGroupExpanded(int groupPosition)
        {
        }


        /**
         * Observers are ignored here too, so data must be set before the adapter is attached.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }


        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }


        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }


        /**
         * Also passed down to every nested adapter built in getChildView.
         */
        public void setSelectedKey(String selectedKey)
        {
            this.selectedKey = selectedKey;
        }
    }
}
