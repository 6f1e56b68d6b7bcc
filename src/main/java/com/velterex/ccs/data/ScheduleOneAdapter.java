/*
 * Feeds an ExpandableListView from the DefectManager singleton: groups are VirDefectCodeGroup
 * entries shown as code and name, and children are VirDefectCode entries shown as code, type and
 * name. Every count and item lookup calls DefectManager.getInstance() afresh, so rows reflect its
 * contents at the time the view rebuilds them. Group and child ids are simply their positions.
 * Children whose type equals the label_major string, ignoring case, are drawn in bold red.
 */
package com.velterex.ccs.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velterex.ccs.R;

public class ScheduleOneAdapter extends BaseExpandableListAdapter {

    Activity context;

    public ScheduleOneAdapter(Activity context) {

        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return DefectManager.getInstance().getCode(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // The cast requires DefectManager.getCode to return a VirDefectCode or null for any
        // position within getChildrenCount.
        VirDefectCode code = (VirDefectCode) getChild(groupPosition, childPosition);

        LayoutInflater inflater = context.getLayoutInflater();

        // A recycled row is reused; a new one is inflated only when the list has none to offer.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.schedule_one_child_item, null);
        // A missing code returns the row without setting its text or style.
        if (code == null)
            return convertView;

        // Example: code "12", type "Major", name "Brake" gives "12 Major" on the first line and
        // "Brake" on the second.
        String text = code.mDefectCode + " " + code.mDefectType + "\n" + code.mDefectName;

        TextView tv = (TextView) convertView.findViewById(R.id.tvSubDefect);

        // Both branches set colour and typeface because a recycled row still carries the style of
        // the child it showed before.
        if (code.mDefectType.equalsIgnoreCase(context.getString(R.string.label_major))) {
            tv.setTextColor(Color.RED);
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(null, Typeface.NORMAL);
        }
        tv.setText(text);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return DefectManager.getInstance().getDefectCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {

        return DefectManager.getInstance().getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return DefectManager.getInstance().getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        VirDefectCodeGroup group = (VirDefectCodeGroup) getGroup(groupPosition);
        if (convertView == null) {
            // Uses the inflater system service instead of the activity's getLayoutInflater; the
            // result is likewise reused through convertView.
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.defectgroupitem, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.defectsgroupname);
        // group is not checked for null, so getGroup must return a VirDefectCodeGroup for every
        // position below getGroupCount.
        tv.setText(group.mGroupCode + " " + group.mGroupName);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }
}
