/*
 * Lists products for a category and price. onCreate builds the HomeSearchProducts query from the
 * intent extras and starts ProductSearch, which fetches JSON off the main thread behind a progress
 * dialog. onPostExecute turns each element of the "Labels" array into a ModelProductSearch in the
 * products list and then attaches the adapter, or shows an error text instead. Tapping a row opens
 * ActivityProductDetails with that row's id and code, and a result code of 4 from it closes this
 * screen as well.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.adapter.AdapterProductSearch;
import com.galsalio.indonesia.app.model.ModelProductSearch;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProductSearch extends Activity implements AdapterView.OnItemClickListener {
	ListView aps_listView;
	/**
	 * Backs the adapter. Rows are added in onPostExecute, and the shown code never clears them.
	 */
	ArrayList<ModelProductSearch> products = new ArrayList<ModelProductSearch>();
	AdapterProductSearch productSearchAdapter;
	String selected_id, selected_price, error_msg, weblink;
	TextView aps_tv_error;

	ProgressDialog progressDialog;
	ProductSearch productSearch;
	Context localContext;

	/**
	 * Parallel arrays, one slot per element of the response array, filled by index in
	 * onPostExecute.
	 */
	String product_id[], name[], image[], price[], selected_city;
	LinearLayout aps_back_ll;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_product_search_list);
		localContext = ActivityProductSearch.this;

		selected_id = getIntent().getExtras().getString("selected_id");
		selected_price = getIntent().getExtras().getString("price");
		selected_city = getIntent().getExtras().getString("selected_city");

		aps_listView = (ListView) findViewById(R.id.aps_listView);
		aps_listView.setOnItemClickListener(this);

		aps_tv_error = (TextView) findViewById(R.id.aps_tv_error);

		aps_back_ll = (LinearLayout) findViewById(R.id.aps_back_ll);
		aps_back_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter is created over the still-empty products list and is attached to the
		// ListView only after parsing succeeds.
		productSearchAdapter = new AdapterProductSearch(ActivityProductSearch.this, R.layout.activity_product_search_list, products);
		// e.g. selected_id 3 and price 500000 give base_url +
		// "mtd=HomeSearchProducts&category=3&price=500000". Both values are appended as is.
		weblink = getString(R.string.base_url)+"mtd=HomeSearchProducts&category="+selected_id+"&price="+selected_price;
		productSearch = new ProductSearch();
		productSearch.execute(weblink);
		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Product Search");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this,getString(R.string.fb_app_id));
	}

	private class ProductSearch extends AsyncTask<String, Void, JSONObject> {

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
					JSONArray jsonArray = result.getJSONArray("Labels");
					// All four arrays take the response length, so a two-element array allocates
					// two slots each, which are filled index by index below.
					product_id = new String[jsonArray.length()];
					name = new String[jsonArray.length()];
					image = new String[jsonArray.length()];
					price = new String[jsonArray.length()];
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jObj = jsonArray.getJSONObject(i);
							// An element with a "message" key sets error_msg to its text, so that
							// text replaces the list on screen. The element's slots in the arrays
							// stay null.
							if(jObj.has("message")){
								error_msg = jObj.getString("message");
							}else{

								product_id[i] = jObj.getString("product_id");
								name[i] = jObj.getString("name");
								image[i] = jObj.getString("image");
								price[i] = jObj.getString("price");
								// Drops everything from the last '.', so "250000.00" is shown as
								// "250000"; a whole number stays as it is.
								price[i] = price[i].replaceFirst("\\.[^.]*$", "");
							}
						}
						// One model per index is appended to products, in response order.
						for (int i = 0; i < product_id.length; i++) {
							ModelProductSearch product = new ModelProductSearch(product_id[i], image[i], name[i], price[i]);
							products.add(product);
						}
					} else {
						error_msg = getResources().getString(R.string.error_no_result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error_msg = "Unable to process request, please retry";
				}
			} else {
				error_msg = "Unable to process request, please retry";
			}
			// On any error the message goes into aps_tv_error and no adapter is set, so the list
			// stays empty.
			if (error_msg != "" && error_msg != null) {
				progressDialog.dismiss();
				aps_tv_error.setText(error_msg);
			} else {
				progressDialog.dismiss();
				aps_listView.setAdapter(productSearchAdapter);
			}
		}

	}/// Product Search Class ends here //////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Assumes each row's root view is a RelativeLayout containing rps_iv_image and
		// rps_tv_pcode; any other row root fails the cast here.
		RelativeLayout rl = (RelativeLayout) view;
		ImageView iv = ((ImageView) rl.findViewById(R.id.rps_iv_image));
		TextView tv = ((TextView) rl.findViewById(R.id.rps_tv_pcode));
		// the product id is stored as the image view's tag
		String id = iv.getTag().toString();

		Intent i = new Intent(localContext, ActivityProductDetails.class);
		i.putExtra("product_id", id);
		// The row's visible code text becomes the detail screen's provisional title.
		i.putExtra("product_code", tv.getText().toString());
		i.putExtra("selected_city", selected_city);
		startActivityForResult(i, 0);
	}

	@Override
	public void onDestroy() {
		// Cancelling stops onPostExecute from touching views after the activity is destroyed.
		if (productSearch != null) {
			if (productSearch.getStatus() == AsyncTask.Status.RUNNING) {
				productSearch.cancel(true);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ActivityProductDetails returns 4 when its own child returned 4. Finishing here as well
		// closes the search screen too.
		if (resultCode == 4) {
			finish();
		}
	}
}
