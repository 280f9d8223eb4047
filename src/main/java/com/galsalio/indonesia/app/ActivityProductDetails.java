/*
 * Shows one product's details. onCreate reads the product id, code and city from the launching
 * intent, hides the content area and starts GetProductDetail, which fetches JSON in the background
 * behind a non-cancellable progress dialog. onPostExecute parses the "Labels" object into the
 * activity's string fields, trims numbers for display and fills the views, or closes the screen
 * with a toast when the fetch or parse fails. The order button and onActivityResult pass those
 * parsed fields to ActivityPlaceOrder, so they carry data only after a successful fetch. When the
 * user is not logged in, the button opens ActivityLogin first, and a result code of 1 then opens
 * the order screen.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProductDetails extends Activity implements View.OnClickListener {
	LinearLayout apd_back_ll, apd_content_ll;
	ImageView apd_iv_image, apd_iv_share;
	TextView apd_tv_title, apd_tv_cost, apd_tv_pcode, apd_tv_weight, apd_tv_width, apd_tv_height, apd_tv_length, apd_tv_desc;
	Button apd_bt_order;
	String image_url, price, name, description, product_id, weight, weblink, width, height, length, error_msg, p_code, p_id, selected_city;
	GetProductDetail getProductDetail;
	ProgressDialog progressDialog;
	Context localContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_product_detail);
		localContext = ActivityProductDetails.this;
		sessionManager = new SessionManager(localContext);
		
		// getExtras() is read without a null check, so the launching intent must carry extras. The
		// product code is shown as the title at once, before the details arrive.
		p_id = getIntent().getExtras().getString("product_id");
		p_code = getIntent().getExtras().getString("product_code");
		selected_city = getIntent().getExtras().getString("selected_city");

		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		apd_iv_image = (ImageView) findViewById(R.id.apd_iv_image);
		apd_iv_share = (ImageView) findViewById(R.id.apd_iv_share);
		apd_tv_title = (TextView) findViewById(R.id.apd_tv_title);
		apd_tv_title.setText(p_code);
		apd_tv_cost = (TextView) findViewById(R.id.apd_tv_cost);
		apd_tv_pcode = (TextView) findViewById(R.id.apd_tv_pcode);
		apd_tv_weight = (TextView) findViewById(R.id.apd_tv_weight);
		apd_tv_length = (TextView) findViewById(R.id.apd_tv_length);
		apd_tv_width = (TextView) findViewById(R.id.apd_tv_width);
		apd_tv_height = (TextView) findViewById(R.id.apd_tv_height);
		apd_tv_desc = (TextView) findViewById(R.id.apd_tv_desc);

		apd_content_ll = (LinearLayout) findViewById(R.id.apd_content_ll);
		// The content stays hidden until onPostExecute has filled the detail views, so no
		// half-empty layout is shown.
		apd_content_ll.setVisibility(View.GONE);

		apd_iv_share.setOnClickListener(this);

		apd_back_ll = (LinearLayout) findViewById(R.id.apd_back_ll);
		apd_back_ll.setOnClickListener(this);

		apd_bt_order = (Button) findViewById(R.id.apd_bt_order);
		apd_bt_order.setOnClickListener(this);

		// The product id from the intent is appended as is, e.g. id 12 gives base_url +
		// "mtd=perticularProductDetail&product_id=12".
		weblink = getString(R.string.base_url)+"mtd=perticularProductDetail&product_id="+p_id;
		getProductDetail = new GetProductDetail();
		getProductDetail.execute(weblink);
		
		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Product Details");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this,getString(R.string.fb_app_id));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apd_back_ll:
			finish();
			break;

		case R.id.apd_iv_share:

			Intent ShareEmail = new Intent(Intent.ACTION_SEND);
			ShareEmail.setType("text/plain");
			// name is filled only by a successful fetch. The text is converted from HTML so the
			// shared message carries the two links as rich text.
			String s = "Hi, checkout this flower "+name+" on <a href=\"http://www.flowershop.example/\">FlowerShop</a>.";
			ShareEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(s+"<a href=\"http://link.flowershop.example/app\"> Download the Android app from Google Play Store!</a>"));

			try {
				startActivity(Intent.createChooser(ShareEmail, getString(R.string.shareVia)));
			} catch (ActivityNotFoundException e) {
			    Toast.makeText(ActivityProductDetails.this, "No App to Share", Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.apd_bt_order:
			// The order screen gets the id, name and trimmed price parsed from the server, not the
			// intent values. Both branches use request code 0, and their outcome is handled in
			// onActivityResult.
			if(sessionManager.isLoggedIn()){
				Intent intent = new Intent(localContext, ActivityPlaceOrder.class);
				intent.putExtra("product_id", product_id);
				intent.putExtra("product_code", name);
				intent.putExtra("product_price", price);
				intent.putExtra("selected_city", selected_city);
				startActivityForResult(intent, 0);
			}else{
				Intent intent = new Intent(ActivityProductDetails.this, ActivityLogin.class);
				startActivityForResult(intent, 0);
			}
			break;

		default:
			break;
		}
	}

	private class GetProductDetail extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			StringBuilder builder = new StringBuilder();
			String result;
			JSONObject jObj = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
				while ((result = reader.readLine()) != null) {
					builder.append(result + "\n");
				}
				stream.close();
				result = builder.toString();
			} catch (Exception e) {
				return jObj;
			}
			try {
				jObj = new JSONObject(result);
			} catch (JSONException e) {

			}
			return jObj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// error_msg is reset before each run, and onPostExecute shows the details only if no
			// step has set it since.
			error_msg = "";

			progressDialog = new ProgressDialog(localContext);
			progressDialog.setMessage(getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			if (result != null) {
				try {
					// Expects {"Labels": {...}}. A Labels object without product_id counts as "no
					// result", while a missing Labels key or any missing field throws
					// JSONException and leads to the generic retry message.
					JSONObject jObj = result.getJSONObject("Labels");
					if(jObj.has("product_id")){

						product_id = jObj.getString("product_id");
						
						image_url = jObj.getString("image");
						price = jObj.getString("price");
						// Drops everything from the last '.', so "150000.00" is shown as "150000"; a whole
						// number stays as it is.
						price = price.replaceFirst("\\.[^.]*$", "");
						name = jObj.getString("name");
						
						description = jObj.getString("description"); 
						// An empty description is replaced by the noDesc string so the HTML view
						// is not left blank.
						if(description.equals("")){
							description = getString(R.string.noDesc);
						}
						
						weight = jObj.getString("weight");
						if(weight.equals("")){
							weight = "N/A";
						}else{
							// Keeps at most two digits after the decimal point, so "1.5000" becomes
							// "1.50" and "1.5" or "15" stay. An empty value is shown as "N/A".
							weight = weight.replaceFirst("(\\.\\d\\d)\\d+$", "$1");
						}
						
						length = jObj.getString("length");
						if(length.equals("")){
							length = "N/A";
						}else{
							// Same two-decimal trim as weight, e.g. "30.125" becomes "30.12".
							// Width and height below are trimmed the same way.
							length = length.replaceFirst("(\\.\\d\\d)\\d+$", "$1");
						}
						
						width = jObj.getString("width");
						if(width.equals("")){
							width = "N/A";
						}else{
							width = width.replaceFirst("(\\.\\d\\d)\\d+$", "$1");
						}
						
						height = jObj.getString("height");
						if(height.equals("")){
							height = "N/A";
						}else{
							height = height.replaceFirst("(\\.\\d\\d)\\d+$", "$1");
						}
					}else{
						error_msg = getResources().getString(R.string.error_no_result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error_msg = "Unable to process request, please retry";
				}
			} else {
				error_msg = "Unable to process request, please retry";
			}
			// Any error closes this screen with a toast; otherwise the parsed fields are written
			// to the views.
			if (error_msg == "" || error_msg == null) {
				progressDialog.dismiss();
				
				// Price is shown with an "Rp." prefix, e.g. "150000" becomes "Rp.150000".
				apd_tv_cost.setText("Rp."+price);
				apd_tv_pcode.setText(name);
				// Carriage-return/newline pairs are removed before the description is rendered as
				// HTML.
				apd_tv_desc.setText(Html.fromHtml(description.replace("\r\n", "")));
				apd_tv_weight.setText(weight);
				apd_tv_width.setText(width);
				apd_tv_height.setText(height);
				apd_tv_length.setText(length);

				// The image path from the server is relative to image_base_url. Only a completed
				// load is handled, by fading the bitmap in; a failed or cancelled load leaves the
				// view as laid out.
				imageLoader.displayImage(getResources().getString(R.string.image_base_url) + image_url, apd_iv_image, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Animation anim = AnimationUtils.loadAnimation(ActivityProductDetails.this, android.R.anim.fade_in);
								apd_iv_image.startAnimation(anim);
								apd_iv_image.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});
				apd_content_ll.setVisibility(View.VISIBLE);
			} else {
				// Both failure kinds end here: the screen closes and the message is shown as a
				// toast.
				finish();
				ShowToastMessage.createToast(localContext, error_msg, false);
			}
		}

	}/// Get Product Detail Class ends here //////

	@Override
	public void onDestroy() {
		// A cancelled task never reaches onPostExecute, so no view is touched after destroy.
		if (getProductDetail != null) {
			if (getProductDetail.getStatus() == AsyncTask.Status.RUNNING) {
				getProductDetail.cancel(true);
			}
		}
		setResult(RESULT_CANCELED);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 opens the order screen with the same extras as the logged-in branch of
		// onClick. Code 4 is handed to this screen's caller through setResult(4) before this
		// screen closes, and ActivityProductSearch also finishes on 4, so the chain of screens
		// closes.
		if(resultCode == 1){
			Intent intent = new Intent(localContext, ActivityPlaceOrder.class);
			intent.putExtra("product_id", product_id);
			intent.putExtra("product_code", name);
			intent.putExtra("product_price", price);
			intent.putExtra("selected_city", selected_city);
			startActivityForResult(intent, 0);
		}else if (resultCode == 4) {
			setResult(4);
			finish();
		}
	}
}
