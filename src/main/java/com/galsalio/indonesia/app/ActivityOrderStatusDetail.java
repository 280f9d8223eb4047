/*
 * Loads one order with a GET as soon as the screen is created, then fills the text views and
 * product image from the reply; the delete button sends a second GET. Both requests use
 * ServerRequest, and its isDelete flag decides how onPostExecute reads the reply. The
 * serverRequest field always holds the newest task, so onDestroy can cancel it while it still
 * runs. Whenever no order ends up on screen, the reply's message or a retry message is toasted and
 * the screen closes.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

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

/**
 * Shows one order of the history, by the extras order_id and product_id. Deleting it returns
 * result code 12, which makes the history reload.
 */
public class ActivityOrderStatusDetail extends Activity implements View.OnClickListener {

	TextView aosd_tv_product, aosd_tv_status, aosd_tv_recipient, aosd_tv_delivery, aosd_tv_address, aosd_tv_sender,
			aosd_tv_message, aosd_tv_total;
	ImageView aosd_iv_image;
	/**
	 * customer_id comes from the session's userid and is sent only with the delete request;
	 * error_msg is reset in onPreExecute.
	 */
	String order_id, product_id, customer_id, error_msg;
	Context localContext;
	ProgressDialog progressDialog;
	ServerRequest serverRequest;
	/**
	 * The ImageLoader singleton that the application class initialises in its onCreate.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_order_status_detail);
		localContext = this;

		order_id = getIntent().getStringExtra("order_id");
		product_id = getIntent().getStringExtra("product_id");
		customer_id = new SessionManager(localContext).getUserDetails().get("userid");
		// Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		aosd_iv_image = (ImageView) findViewById(R.id.aosd_iv_image);
		aosd_tv_product = (TextView) findViewById(R.id.aosd_tv_product);
		aosd_tv_status = (TextView) findViewById(R.id.aosd_tv_status);
		aosd_tv_recipient = (TextView) findViewById(R.id.aosd_tv_recipient);
		aosd_tv_delivery = (TextView) findViewById(R.id.aosd_tv_delivery);
		aosd_tv_address = (TextView) findViewById(R.id.aosd_tv_address);
		aosd_tv_sender = (TextView) findViewById(R.id.aosd_tv_sender);
		aosd_tv_message = (TextView) findViewById(R.id.aosd_tv_message);
		aosd_tv_total = (TextView) findViewById(R.id.aosd_tv_total);
		findViewById(R.id.aosd_back_ll).setOnClickListener(this);
		findViewById(R.id.aosd_bt_delete).setOnClickListener(this);

		serverRequest = new ServerRequest(false);
		// The detail request starts at creation, before any click, and its reply decides whether
		// the screen stays open.
		serverRequest.execute(getString(R.string.base_url) + "mtd=orderDetail&order_id=" + order_id + "&product_id=" + product_id);

		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Order Status Detail");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aosd_back_ll:
			finish();
			break;
		case R.id.aosd_bt_delete:
			// The new task replaces the field, so onDestroy cancels the delete if it is still
			// running.
			serverRequest = new ServerRequest(true);
			serverRequest.execute(getString(R.string.base_url) + "mtd=deleteOrder&order_id=" + order_id + "&customer_id=" + customer_id);
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (serverRequest != null && serverRequest.getStatus() == AsyncTask.Status.RUNNING) {
			serverRequest.cancel(true);
		}
		super.onDestroy();
	}

	/** Fetches the order, or deletes it when isDelete is set. */
	private class ServerRequest extends AsyncTask<String, Void, JSONObject> {
		/**
		 * When true, onPostExecute treats any Labels reply as a message to show, never as order
		 * fields.
		 */
		boolean isDelete;

		ServerRequest(boolean isDelete) {
			this.isDelete = isDelete;
		}

		/**
		 * Reads the whole body as UTF-8 text and parses it as JSON; any exception yields null.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(new HttpGet(params[0]));
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				jsonObject = new JSONObject(sb.toString());
			} catch (Exception e) {
				return jsonObject;
			}
			return jsonObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			error_msg = "";
			progressDialog = new ProgressDialog(localContext);
			progressDialog.setMessage(getString(R.string.pleaseWait));
			// Back cannot dismiss the dialog, so the delete button cannot be reached while a
			// request runs.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			JSONObject order = null;
			try {
				// A null reply skips getJSONObject; a reply without Labels throws and takes the
				// catch path.
				JSONObject labels = result == null ? null : result.getJSONObject("Labels");
				// On the message path, a missing msg makes getString throw, which also ends in the
				// retry message.
				if (labels == null) {
					error_msg = "Unable to process request, please retry";
				} else if (isDelete || !labels.has("order_id")) {
					// A delete, and an order the server does not know, answer with msg alone
					error_msg = labels.getString("msg");
				} else {
					order = labels;
					aosd_tv_product.setText(order.getString("name") + " (" + order.getString("order_id") + ")");
					aosd_tv_status.setText(order.getString("status"));
					// The key spellings must match the reply exactly; a missing one throws and
					// closes the screen with the retry message.
					aosd_tv_recipient.setText("To: " + order.getString("receipent"));
					aosd_tv_delivery.setText(order.getString("d_date") + " " + order.getString("d_time"));
					aosd_tv_address.setText(order.getString("delivery_add") + ", " + order.getString("delivery_city"));
					aosd_tv_sender.setText("From: " + order.getString("sender"));
					// The two message parts are joined by a newline and trimmed, so an empty part
					// leaves no blank line; for example, t_msg "" and c_msg "Hi" show "Hi".
					aosd_tv_message.setText((order.getString("t_msg") + "\n" + order.getString("c_msg")).trim());
					// The total is shown as sent after the Rp. prefix, with no number formatting.
					aosd_tv_total.setText("Rp." + order.getString("total"));
					// image is a path relative to image_base_url; the loader fetches it
					// asynchronously with the options built in onCreate.
					imageLoader.displayImage(getString(R.string.image_base_url) + order.getString("image"), aosd_iv_image, options);
				}
			} catch (JSONException e) {
				error_msg = "Unable to process request, please retry";
			}

			// A non-null order means the detail is on screen and the activity stays open; every
			// other outcome, a successful delete included, toasts error_msg and finishes.
			if (order == null) {
				ShowToastMessage.createToast(localContext, error_msg, false);
				// Result 12 depends only on the delete having received a JSON reply, not on the
				// text of its msg; a delete with no reply finishes without it.
				if (isDelete && result != null) {
					setResult(12);
				}
				finish();
			}
		}
	}
}
