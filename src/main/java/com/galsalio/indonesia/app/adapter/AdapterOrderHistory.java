/*
 * Binds order-history records to list rows, showing each order's id, recipient, delivery status
 * and item number, and loading its picture by URL. Rows are recycled: a holder kept as the row's
 * tag stores the child views, so they are looked up only when a row is first inflated. Pictures
 * use cached, 16-bit image options and fade in once loaded.
 */
package com.galsalio.indonesia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.indonesia.app.R;
import com.galsalio.indonesia.app.model.ModelOrderHistory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class AdapterOrderHistory extends ArrayAdapter<ModelOrderHistory>{
	
	ImageLoader imageLoader=ImageLoader.getInstance();
	DisplayImageOptions options;
	
	Context context;
	private LayoutInflater mInflater;
	
	public AdapterOrderHistory(Context context, int resource,List<ModelOrderHistory> objects) {
		super(context, resource, objects);
		this.context=context;
		mInflater=LayoutInflater.from(context);
		// The options are built once per adapter and reused for every row. RGB_565 uses two bytes
		// per pixel and has no alpha, half the memory of ARGB_8888.
		options=new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		ModelOrderHistory modelOrderHistory=getItem(position);
		
		// A null convertView means there is no recycled row to reuse, so the layout is inflated
		// and the holder is filled. Otherwise the holder saved with setTag is reused.
		if(convertView == null) {
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.row_order_history, parent,false);
			holder.roh_tv_orderId=(TextView) convertView.findViewById(R.id.roh_tv_orderId);
			holder.roh_iv_image=(ImageView) convertView.findViewById(R.id.roh_iv_image);
			holder.roh_tv_recipient=(TextView) convertView.findViewById(R.id.roh_tv_recipient);
			holder.roh_tv_status=(TextView) convertView.findViewById(R.id.roh_tv_status);
			holder.roh_tv_item_no=(TextView) convertView.findViewById(R.id.roh_tv_item_no);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		// A null item leaves the row's views unchanged.
		if(modelOrderHistory!=null){
			holder.roh_tv_orderId.setText(modelOrderHistory.getOrder_id());
			holder.roh_tv_orderId.setTag(modelOrderHistory.getItem_no());
			holder.roh_tv_recipient.setText(modelOrderHistory.getRecipient());
			holder.roh_tv_status.setText(modelOrderHistory.getDelivery_status());
			holder.roh_tv_item_no.setText(modelOrderHistory.getItem_no());
			
			// Clearing the image first keeps a recycled row from showing the previous order's
			// picture while the new one loads.
			holder.roh_iv_image.setImageBitmap(null);
			final ViewHolder holderRef=holder;
			// The URL is the image_base_url string resource followed by the record's image path.
			// The start, failure and cancel callbacks do nothing.
			imageLoader.displayImage(context.getResources().getString(R.string.image_base_url)+modelOrderHistory.getImg_url(), holder.roh_iv_image, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// Plays the platform fade_in animation on the image view as the loaded bitmap
					// is set.
					Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
					holderRef.roh_iv_image.startAnimation(animation);
					holderRef.roh_iv_image.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Holds the row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView roh_tv_orderId;
		ImageView roh_iv_image;
		TextView roh_tv_recipient;
		TextView roh_tv_status;
		TextView roh_tv_item_no;
	}
	
}
