/*
 * Feeds a ListView with Address rows, each showing the name and, when present, the detail address.
 * The whole list is replaced through setData, which triggers a redraw. Rows reuse recycled views
 * through a ViewHolder kept in the view tag.
 */
package com.valrelia.client.app.activitys.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.api.Address;

import java.util.List;

public class AddressAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Address> mData;

    public AddressAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public List<Address> getData() {
        return mData;
    }

    public void setData(List<Address> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row while no data is set.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered. A recycled view already
        // carries its holder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_address_search, null);

            ViewHolder holder = new ViewHolder();

            holder.mTextViewName = (TextView) convertView.findViewById(R.id.tv_address_name);
            holder.mTextViewDetail = (TextView) convertView.findViewById(R.id.tv_address_detail);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Address address = getData().get(position);

        holder.mTextViewName.setText(address.getName());
        holder.mTextViewDetail.setText(address.getAddress());

        final String detailText = address.getAddress();
        // Visibility is set in both branches because a recycled row may still hide or show the
        // detail line from its previous address.
        if (detailText == null || detailText.length() == 0) {
            holder.mTextViewDetail.setVisibility(View.GONE);
        } else {
            holder.mTextViewDetail.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView mTextViewName;
        public TextView mTextViewDetail;
    }
}
