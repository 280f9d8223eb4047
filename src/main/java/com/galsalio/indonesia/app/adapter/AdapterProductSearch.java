/*
 * Fills search-result rows with a product's code, its price prefixed with "Rp." and its image, in
 * the same way as the order-history adapter. Inflated rows keep their three views in a holder tag
 * for reuse. Images use memory and disk caching and fade in once loaded.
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
import com.galsalio.indonesia.app.model.ModelProductSearch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class AdapterProductSearch extends ArrayAdapter<ModelProductSearch> {
	
	ImageLoader imageLoader=ImageLoader.getInstance();
	DisplayImageOptions options;
	
	Context context;
	private LayoutInflater mInflater;

	public AdapterProductSearch(Context context, int resource,List<ModelProductSearch> objects) {
		super(context, resource, objects);
		this.context=context;
		mInflater=LayoutInflater.from(context);
		options=new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		ModelProductSearch productSearchModel=getItem(position);
		
		// The views are inflated and looked up only when no recycled row is passed in. Otherwise
		// the cached holder is taken from the tag.
		if(convertView == null) {
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.row_product_search, parent,false);
			holder.rps_iv_image=(ImageView) convertView
					.findViewById(R.id.rps_iv_image);
			holder.rps_tv_pcode=(TextView) convertView
					.findViewById(R.id.rps_tv_pcode);
			holder.rps_tv_cost=(TextView) convertView
					.findViewById(R.id.rps_tv_cost);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		if(productSearchModel!=null){
			holder.rps_tv_pcode.setText(productSearchModel.getCode());
			// The price is shown with "Rp." prepended and no grouping, so a cost of 150000 shows
			// as "Rp.150000".
			holder.rps_tv_cost.setText("Rp."+productSearchModel.getCost());

			// The image view is tagged with the product id before its bitmap is cleared, so the
			// view records which product it was last bound to.
			holder.rps_iv_image.setTag(productSearchModel.getId());
			holder.rps_iv_image.setImageBitmap(null);
			final ViewHolder holderRef=holder;
			// The URL is the base URL string resource joined to the product's image source. Only
			// completion is handled.
			imageLoader.displayImage(context.getResources().getString(R.string.image_base_url)+productSearchModel.getImg_src(), holder.rps_iv_image, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
					holderRef.rps_iv_image.startAnimation(animation);
					holderRef.rps_iv_image.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Caches the image, code and price views of one inflated row.
	 */
	static class ViewHolder {
		ImageView rps_iv_image;
		TextView rps_tv_pcode;
		TextView rps_tv_cost;
	}

}
