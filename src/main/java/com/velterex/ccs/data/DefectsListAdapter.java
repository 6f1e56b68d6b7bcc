/*
 * Backs an expandable list with groups and codes read straight from the DefectManager singleton's
 * sorted view, so the list reflects its latest sortDefects or read. Each code row has a checkbox.
 * mSelectedDefects holds codes chosen before, and mSendBackDefects collects the codes ticked in
 * this list. Codes are matched by mDefectID with case ignored. A keyword match in a row label gets
 * a yellow background, and codes of the major type are shown in red bold.
 */
package com.velterex.ccs.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velterex.ccs.R;

import java.util.ArrayList;

public class DefectsListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Supplied by the caller and may be null. When it is null, row checkboxes are left in whatever
	 * state the reused view had.
	 */
	public ArrayList<VirDefectCode> mSelectedDefects;
	/**
	 * Only the row click listener adds to or removes from this list. It is not cleared by
	 * resetListAdapter.
	 */
	public ArrayList<VirDefectCode> mSendBackDefects = new ArrayList<VirDefectCode>();	
	private Activity context;
	private String mKeyWord;

	public DefectsListAdapter(Activity context, ArrayList<VirDefectCode> selectedSubmittedDefects, String keyWord)
	{
		this.context = context;
		mKeyWord = keyWord;
		mSelectedDefects = selectedSubmittedDefects;
	}

	/**
	 * Swaps the prior selection and the highlight keyword while keeping the ticks made here.
	 */
	public void resetListAdapter(ArrayList<VirDefectCode> selectedSubmittedDefects, String keyWord)
	{
		mKeyWord = keyWord;
		mSelectedDefects = selectedSubmittedDefects;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return DefectManager.getInstance().getCode(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * True when the code's ID matches an entry in either list, with case ignored. Callers must
	 * only use it while mSelectedDefects is non-null.
	 */
	private boolean isSelected(VirDefectCode code)
	{
		for (VirDefectCode defectCode : mSelectedDefects)
		{
			if (defectCode.mDefectID.equalsIgnoreCase(code.mDefectID))
			{
				return true;
			}
		}

		for (VirDefectCode defectCode : mSendBackDefects)
		{
			if (defectCode.mDefectID.equalsIgnoreCase(code.mDefectID))
			{
				return true;
			}
		}
		
		return false;
	}
		
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		boolean findstring = false;
		int pos = -1;
		VirDefectCode childItem = (VirDefectCode) getChild(groupPosition, childPosition);

		LayoutInflater inflater = context.getLayoutInflater();
		// A recycled row view is reused as is, so every field below is reset on each bind.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.defectchilditem, null);
		}

		if (childItem == null)
		{
			return convertView;
		}

		String defectLabel;
		defectLabel = childItem.mDefectCode + " " + childItem.mDefectType + "\n" + childItem.mDefectName; 
		TextView tv = (TextView) convertView.findViewById(R.id.tvSubDefect);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbDefectSelect);
		// The tag carries this row's code so the listener acts on the current item, even after the
		// view is recycled for another row.
		cb.setTag(childItem);				
		if (mSelectedDefects != null)
		{
			if (isSelected(childItem))
			{
				cb.setChecked(true);
				// only a defect ticked here can be unticked
				cb.setEnabled(mSendBackDefects.contains(childItem));
			}
			else
			{
				cb.setEnabled(true);
				cb.setChecked(false);
			}
		}
		
		// A new listener replaces the one left by the row's previous use.
		cb.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox)v;
				VirDefectCode defectCode = (VirDefectCode)cb.getTag();				
				if (cb.isChecked())
				{
					mSendBackDefects.add(defectCode);
				}
				else
				{
					mSendBackDefects.remove(defectCode);
				}				
			}
		});

		// pos is the index of the first match in the lowercased label, and mKeyWord must be
		// non-null. For example, label "D12 Major\nDent" with keyword "maj" gives pos 4, so
		// characters 4 to 7 are highlighted.
		if (mKeyWord.length() > 0 && defectLabel.length() > 0 && (pos = defectLabel.toLowerCase().indexOf(mKeyWord.toLowerCase())) >= 0)
		{
			findstring = true;
		}

		if (findstring)
		{
			Spannable spannableTitle = Spannable.Factory.getInstance().newSpannable(defectLabel);
			spannableTitle.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + mKeyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannableTitle);
		}
		else
		{
			tv.setText(defectLabel);
		}
		
		// The type is compared with the localized major label, so it depends on the current string
		// resources.
		if (childItem.mDefectType.equalsIgnoreCase(context.getString(R.string.label_major)))
		{
			tv.setTextColor(Color.RED);
			tv.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(null, Typeface.NORMAL);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Delegates to the manager, so the group at this position must be present in its sorted
		// view.
		return DefectManager.getInstance().getDefectCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return DefectManager.getInstance().getGroup(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return DefectManager.getInstance().getGroupCount();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// The group object comes from the manager's sorted view, and its code and name form the
		// header text.
		VirDefectCodeGroup groupItem = (VirDefectCodeGroup) getGroup(groupPosition);

		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.defectgroupitem, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.defectsgroupname);		
		tv.setText(groupItem.mGroupCode + " " + groupItem.mGroupName);

		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}
}
