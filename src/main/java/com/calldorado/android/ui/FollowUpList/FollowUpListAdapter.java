/*
 * Supplies the rows of a list of FollowUpItem objects and picks one of three row layouts for each
 * item from its numeric type. getItemViewType maps each item to a contact, ad or re-engagement
 * layout. On first use of a row, getView builds the view for that layout and keeps its child views
 * in a ViewHolder stored as the view's tag, so recycled rows skip the lookups. Contact and
 * re-engagement rows are filled from the item and coloured from XMLAttributes. Ad rows instead
 * take the single ad view held by the CallerIdActivity instance that was read when the adapter was
 * constructed.
 */
package com.calldorado.android.ui.FollowUpList;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.AdContainer;
import c.DebugLog;
import c.FollowUpItem;
import c.ItemStyler;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.CallerIdActivity;
import com.calldorado.android.ui.views.SvgFontView;

import java.util.ArrayList;

public class FollowUpListAdapter extends BaseAdapter{

	private static final String TAG = FollowUpListAdapter.class.getSimpleName();

	/**
	 * Held by reference and read directly by position, so changes made to this list elsewhere show
	 * up in the rows.
	 */
	private ArrayList<FollowUpItem> dataset;
	private Context context;
	/**
	 * Stays null until setCallback is called; the contact row click handler checks for null.
	 */
	private FollowUpListItemCallback callback;
	/**
	 * Read once, at construction, so every row uses the activity instance that existed then; the
	 * type-100 header path and the ad path need it to be non-null.
	 */
	private CallerIdActivity activityInstance = CallerIdActivity.getInstance();

	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1 for BaseAdapter's view recycling, so
	 * these three values go with the 3 returned by getViewTypeCount.
	 */
	private static final int VIEW_TYPE_CONTACT = 0;
	private static final int VIEW_TYPE_AD = 1;
	private static final int VIEW_TYPE_REENGAGEMENT = 2;

	/**
	 * Caches one row's child views; only the fields for that row's layout are set, and the others
	 * stay null.
	 */
	static final class ViewHolder {
		FrameLayout itemRow;
		SvgFontView reEngagementIcon;
		TextView reEngagementHeader;
		ImageView reEngagementBanner;
		SvgFontView contactIcon;
		TextView contactHeader;
		TextView contactDescription;
		LinearLayout adContainer;
	}

	public FollowUpListAdapter(Context context, ArrayList<FollowUpItem> dataset) {
		super();
		// dataset must be non-null, since size() is called on it here.
		DebugLog.log(TAG, "dataset.size = " + dataset.size());
		this.context = context;
		this.dataset = dataset;
	}

	@Override
	public int getCount() {
		return dataset.size();
	}

	@Override
	public Object getItem(int position) {
		return dataset.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		FollowUpItem item = dataset.get(position);
		// item type 210 is a re-engagement row, 200 an ad row, everything else a contact row
		return item.getType() == 210 ? VIEW_TYPE_REENGAGEMENT : (item.getType() == 200) ? VIEW_TYPE_AD : VIEW_TYPE_CONTACT;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, because recycled
		// views are handed back only for rows of the same type.
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The type decides both which view class is built and which fill branch runs below; since
		// recycled views are handed back per type, a non-null convertView is of the class that
		// branch casts to.
		int type = getItemViewType(position);
		ViewHolder holder;

		if(convertView == null){
			holder = new ViewHolder();
			if (type == VIEW_TYPE_AD) {
				convertView = new BannerViewSimple(context);
				holder.adContainer = ((BannerViewSimple) convertView).getAdviewContainer();
			} else if (type == VIEW_TYPE_REENGAGEMENT) {
				convertView = new ReEngagementItemView(context);
				holder.itemRow = ((ReEngagementItemView) convertView).getItemRow();
				holder.reEngagementIcon = ((ReEngagementItemView) convertView).getSvgFontView();
				holder.reEngagementHeader = ((ReEngagementItemView) convertView).getTextHeaderView();
				holder.reEngagementBanner = ((ReEngagementItemView) convertView).getBannerImageView();
			} else {
				convertView = new FollowUpListItemView(context);
				holder.contactIcon = ((FollowUpListItemView) convertView).getSvgFontView();
				holder.contactHeader = ((FollowUpListItemView) convertView).getTextHeaderView();
				holder.contactDescription = ((FollowUpListItemView) convertView).getTextDescriptionView();
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		FollowUpItem item = (FollowUpItem) getItem(position);

		if (type == VIEW_TYPE_CONTACT) {
			// Type-180 contact rows get a hidden icon, the title colour and the background colour
			// directly; other contact rows are styled by ItemStyler and use the description
			// colour.
			if(item.getType() == 180) {
				holder.contactIcon.setVisibility(View.INVISIBLE);
				holder.contactHeader.setTextColor(XMLAttributes.get(context).getTitleColor());
				convertView.setBackgroundColor(XMLAttributes.get(context).getBackgroundColor());
			} else {
				holder.contactIcon.setVisibility(View.VISIBLE);
				ItemStyler.apply(context, convertView, false);
				holder.contactHeader.setTextColor(XMLAttributes.get(context).getDescriptionColor());
			}
			// When an icon exists, the visibility set above stays as it is, so a type-180 row
			// keeps its icon hidden; for other types, a null or empty icon name hides the icon.
			if(item.getSvgFontIcon() != null && !TextUtils.isEmpty(item.getSvgFontIcon())) {
				DebugLog.log(TAG, "item.getSvgFontIcon())=" + item.getSvgFontIcon());

				holder.contactIcon.setIcon(item.getSvgFontIcon());

				holder.contactIcon.setTextColor(XMLAttributes.get(context)
						.getIconColor());
				holder.contactIcon.setSize(30);
			} else {
				holder.contactIcon.setVisibility(View.INVISIBLE);
			}
			DebugLog.log(TAG, "item=" + item.toString());
			// Text is always set or cleared, so a recycled row never shows an earlier item's text;
			// a type-100 item with non-empty text shows the activity's header text at index 0 (or
			// "" when that is null) instead of its own.
			if(item.getText()!= null && !TextUtils.isEmpty(item.getText())){
				if(item.getType() == 100){
					holder.contactDescription.setVisibility(View.GONE);
					holder.contactHeader.setText((activityInstance.getHeaderText(0) != null) ? activityInstance.getHeaderText(0) : "");
				}else{
					holder.contactDescription.setVisibility(View.GONE);
					holder.contactHeader.setText(item.getText());
				}
			}else{
				holder.contactHeader.setText("");
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(callback != null) {
						FollowUpListItemCallback listener = callback;
					}
				}
			});
		} else if (type == VIEW_TYPE_AD) {
			// One ad view, owned by the activity's AdContainer, is moved into this row; it is
			// first detached from its current parent, because a View can have only one parent and
			// addView would throw otherwise. The move happens only while the activity reports
			// isInList.
			AdContainer adContainer =  activityInstance.getAdContainer();
			if(adContainer != null) {
				ViewGroup adView = adContainer.getView();
				if (adView != null) {
					DebugLog.log(TAG, "adView different from null");
					if (activityInstance.isInList()) {
						DebugLog.log(TAG, "inlist");
						ViewGroup adParent = (ViewGroup) adView.getParent();
						if (adParent != null) {
							adParent.removeView(adView);
						}
						// Clears anything a recycled ad row still holds before the shared ad view
						// is added.
						holder.adContainer.removeAllViews();
						holder.adContainer.addView(adView);
					}
				}
			}
		} else if (type == VIEW_TYPE_REENGAGEMENT) {

			// Banner items show only the image; it is replaced only when the item has a bitmap.
			if(item.isBanner()) {
				holder.reEngagementIcon.setVisibility(View.GONE);
				holder.reEngagementHeader.setVisibility(View.GONE);
				holder.reEngagementBanner.setVisibility(View.VISIBLE);

				if(item.getBitmap() != null) {
					holder.reEngagementBanner.setImageBitmap(item.getBitmap());
				}
			} else {

				// All three visibilities are set on every bind, because a recycled view may have
				// been a banner row.
				ItemStyler.apply(context, holder.itemRow, false);

				holder.reEngagementIcon.setVisibility(View.VISIBLE);
				holder.reEngagementHeader.setVisibility(View.VISIBLE);
				holder.reEngagementBanner.setVisibility(View.GONE);

				// Only null hides the icon here; an empty icon name is still passed to setIcon.
				if(item.getSvgFontIcon() != null) {
					holder.reEngagementIcon.setIcon(item.getSvgFontIcon());
					holder.reEngagementIcon.setTextColor(XMLAttributes.get(context)
							.getIconColor());
					holder.reEngagementIcon.setSize(30);
				} else {
					holder.reEngagementIcon.setVisibility(View.INVISIBLE);
				}
				if(item.getText()!= null && !TextUtils.isEmpty(item.getText())){
					holder.reEngagementHeader.setTextColor(XMLAttributes.get(context).getDescriptionColor());
					holder.reEngagementHeader.setText(item.getText());
				} else {
					holder.reEngagementHeader.setText("");
				}
			}
		}

		return convertView;
	}

	public void setCallback(FollowUpListItemCallback callback) {
		this.callback = callback;
	}
}
