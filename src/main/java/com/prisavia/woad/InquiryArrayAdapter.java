/*
 * Shows CatalogQueryInquiry items as row_inquiry rows, putting each inquiry's category label into
 * the row's details text view; replaceAll swaps the whole contents in one call.
 */
package com.prisavia.woad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class InquiryArrayAdapter extends ArrayAdapter {

  private final Context context;

  // Constructor
  public InquiryArrayAdapter(@NonNull Context context, int resource,
    @NonNull List objects) {
    super(context, resource, objects);
    this.context = context;
  }

  public void replaceAll(List replacement) {
    // Old items are dropped before the new ones are added, so the adapter ends up holding exactly
    // the replacement's elements.
    this.clear();
    this.addAll(replacement);
    this.notifyDataSetChanged();
  }

  @SuppressLint({"SetTextI18n", "InflateParams"})
  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    // Every item must be a CatalogQueryInquiry; any other type throws ClassCastException here.
    CatalogQueryInquiry inquiry = (CatalogQueryInquiry)this.getItem(pos);
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_inquiry, null);
    }

    // Build the display line
    TextView textView = convertView.findViewById(R.id.view_inquiry_details);
    // A row layout without view_inquiry_details is returned without a label.
    if (textView != null) {
      textView.setText(inquiry.buildCategoryLabel());
    }
    return convertView;
  }

}
