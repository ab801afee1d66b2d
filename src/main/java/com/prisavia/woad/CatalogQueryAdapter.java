package com.prisavia.woad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* This file defines the CatalogQueryAdapter, which is used by the
 * CatalogQueryFragment class to display an expandable list of query categories
 * and the data items in each category.
 */

public class CatalogQueryAdapter extends BaseExpandableListAdapter {
   private final Context context;
	private final int oddRowColor;
	private final int evenRowColor;
   private List<Pair> categories;

   /* Create a new instance of CatalogQueryAdapter. */

   public CatalogQueryAdapter(CatalogQueryFragment fragment, Context context) {
      super();
	   // Derive two row colors near the window background. For a dark (48,48,48), odd is
	   // (48,68,48) and even is (68,48,48). For a light (250,250,250), odd is (230,250,230) and
	   // even is (250,230,230). The minimum with the other channels keeps every value from going
	   // below 0.
	   int color = MainActivity.resolveThemeColor(fragment.getContext(),
			   android.R.attr.windowBackground, Color.DKGRAY);
	   int r = Color.red(color);
	   int g = Color.green(color);
	   int b = Color.blue(color);
	   this.categories = null;
      this.context = context;
	   /* setup two alternate colors that are slightly lighter or darker than the
       * background color. */
	   if (g < 235) {
		   oddRowColor = Color.rgb(r, g + 20, b);
	   } else {
		   int n = Math.min(20, Math.min(r, b));
		   oddRowColor = Color.rgb(r - n, g, b - n);
	   }
	   if (r < 235) {
		   evenRowColor = Color.rgb(r + 20, g, b);
	   } else {
		   int n = Math.min(20, Math.min(g, b));
		   evenRowColor = Color.rgb(r, g - n, b - n);
	   }
    }

	/* Return the category at a particular position. */

	@SuppressWarnings("unused")
	public CatalogQueryCategory getCategory(int groupPosition) {
      if (categories != null && groupPosition < categories.size()) {
          // As the casts show, field first of each entry holds the category and field second holds its list
          // of inquiries.
          return (CatalogQueryCategory) categories.get(groupPosition).first;
      } else {
         return null;
      }
   }

	/* Return the entry belonging to a category. */

	public CatalogQueryInquiry getInquiry(int groupPosition, int inquiryPosition) {
		// Returns null when no data is set or either position is past the end.
		if (categories != null && groupPosition < categories.size() &&
            inquiryPosition < ((List) categories.get(groupPosition).second).size()) {
	        return (CatalogQueryInquiry) ((List) categories.get(groupPosition).second).get(inquiryPosition);
      } else {
         return null;
      }
   }

	 /* Set the internal list of queries. */

   @SuppressWarnings("rawtypes")
	public void setData(Map inquiries) {
      // The list is reused across calls. Group order follows the map's iteration order.
      if (categories == null) {
         categories = new ArrayList<>(inquiries.size());
      } else {
         categories.clear();
      }
      Set<Map.Entry<CatalogQueryCategory, List<CatalogQueryInquiry>>> entries = inquiries.entrySet();
      for (Map.Entry<CatalogQueryCategory, List<CatalogQueryInquiry>> i: entries) {
         categories.add(new Pair(i.getKey(), i.getValue()));
      }
		notifyDataSetChanged();
   }

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getChild(int, int) */

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (categories != null && groupPosition < categories.size() &&
              childPosition < ((List) categories.get(groupPosition).second).size()) {
           // This returns the label, not the inquiry; use getInquiry to get the object.
           return ((CatalogQueryInquiry) ((List) categories.get(groupPosition).second).get(childPosition)).buildLabel();
		} else {
			return null;
		}
	}

   /* (non-Java doc)
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, View, ViewGroup) */

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	      View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
		  LayoutInflater inflater = (LayoutInflater)context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.listrow_query_item, null);
		} else {
			v = convertView;
		}
		TextView textView = (TextView)v.findViewById(R.id.query_label);
		final CatalogQueryInquiry inquiry = getInquiry(groupPosition, childPosition);
		if (inquiry != null) {
			// selected inquiries get a different background color
			if (v.getBackground() instanceof ColorDrawable) {
				v.setBackgroundColor(inquiry.selected != 0 ? oddRowColor : evenRowColor);
			}
			final int drawable = inquiry.selected != 0 ?
					R.drawable.ic_checked_checkbox : R.drawable.ic_unchecked_checkbox;
			if (textView != null) {
				textView.setText(inquiry.buildLabel());
				textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
			}
		}

		return v;
	}

   /* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getChildrenCount(int) */

	@Override
	public int getChildrenCount(int groupPosition) {
		if (categories != null && groupPosition < categories.size()) {
             return ((List) categories.get(groupPosition).second).size();
		}
        return 0;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getGroup(int) */

	@Override
	public Object getGroup(int groupPosition) {
        if (categories != null && groupPosition < categories.size()) {
           return ((CatalogQueryCategory) categories.get(groupPosition).first).buildTitle();
		}
		return null;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getGroupCount() */

	@Override
	public int getGroupCount() {
		if (categories != null) {
          return categories.size();
      } else {
			return 0;
      }
   }

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, View, ViewGroup) */

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.listrow_query_group, null);
		} else {
			v = convertView;
		}
		TextView title = (TextView)v.findViewById(R.id.query_category);
		if (title != null) {
			// The cast expects buildTitle to return a SpannableStringBuilder.
			title.setText((SpannableStringBuilder)getGroup(groupPosition));
		}
		return v;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getChildId(int, int) */

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions that change whenever the data changes, which is why hasStableIds
		// returns false.
		return childPosition;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#getGroupId(int) */

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#hasStableIds() */

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Java doc)
    * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int) */

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
