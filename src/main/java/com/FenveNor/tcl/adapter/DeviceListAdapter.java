/*
 * Feeds a device list view from GlobalData.getInfos() and adds one trailing row that shows only an
 * add-device image. Each row's views are cached in a ViewHolder stored as the view's tag. A device
 * row shows its name. It shows an offline label when the device is not online, and a status icon
 * only for the online device whose id equals GlobalData.device's id. Every row reports the same
 * view type, so device rows and the add row are recycled into each other, and each branch resets
 * the background and both indicators.
 */
package com.FenveNor.tcl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.device.TranDevice;

public class DeviceListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;

	public DeviceListAdapter(Context mContext) {

		this.context = mContext;
		this.layoutInflater = LayoutInflater.from(this.context);

	}

	@Override
	public int getCount() {
		// one extra row for the "add device" entry
		return GlobalData.getInfos().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers read GlobalData.getInfos() by position
		// themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.device_item, null);
			holder = new ViewHolder();
			holder.device_name = (TextView) convertView
					.findViewById(R.id.device_name);
			holder.offLine = (TextView) convertView.findViewById(R.id.offLine);
			holder.device_Status = (ImageView) convertView
					.findViewById(R.id.device_status);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}
		// Positions below the list size are devices, and the one position equal to the size is the
		// add row; with 3 devices, position 3 is the add row.
		if (position < GlobalData.getInfos().size()) {
			TranDevice deviceBean = GlobalData.getInfos().get(position);

			holder.device_name.setText(deviceBean.name);
			// Clears the add image that a recycled add row may still carry.
			holder.device_name.setBackgroundResource(0);

			if (!deviceBean.online) {
				holder.offLine.setVisibility(View.VISIBLE);
				holder.device_Status.setVisibility(View.GONE);
			} else {
				if (GlobalData.device != null) {
					if (deviceBean.id.equals(GlobalData.device.id)) {
						holder.device_Status.setVisibility(View.VISIBLE);
						holder.offLine.setVisibility(View.GONE);
					} else {
						holder.device_Status.setVisibility(View.GONE);
						holder.offLine.setVisibility(View.GONE);
					}
				} else {
					holder.device_Status.setVisibility(View.GONE);
					holder.offLine.setVisibility(View.GONE);
				}
			}

		} else {

			// The name view doubles as the add button's image, so its text is emptied.
			holder.device_name.setBackgroundResource(R.drawable.left_add);
			holder.device_name.setText("");
			holder.offLine.setVisibility(View.GONE);
			holder.device_Status.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	final class ViewHolder {

		public TextView device_name;
		public TextView offLine;
		public ImageView device_Status;

	}

}
