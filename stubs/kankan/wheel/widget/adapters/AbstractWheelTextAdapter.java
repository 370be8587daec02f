/*
 * A stand-in for the kankan wheel library (kankan.wheel.widget), which no repository serves: only
 * the members this app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of a wheel adapter whose items are texts: each item is the layout itemResource, and its
 * text goes into the TextView itemTextResource inside it (NO_RESOURCE: the item view itself).
 */
public abstract class AbstractWheelTextAdapter {

	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The view of item index, reusing cachedView when given; null for an index out of range. */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = cachedView;
		if (view == null) {
			// Always inflates itemResourceId, unlike the kankan library, which gives no view for
			// NO_RESOURCE and a new plain TextView for its TEXT_VIEW_ITEM_RESOURCE.
			view = inflater.inflate(itemResourceId, parent, false);
		}
		View textView = itemTextResourceId == NO_RESOURCE ? view : view.findViewById(itemTextResourceId);
		if (textView instanceof TextView) {
			CharSequence text = getItemText(index);
			((TextView) textView).setText(text == null ? "" : text);
		}
		return view;
	}
}
