/*
 * Loads the logged-in customer's order history from a web endpoint into a list, and offers a
 * button that deletes all of that customer's orders. onCreate reads the customer id from
 * SessionManager, builds both request URLs from it and starts the OrderHistory task. That task
 * downloads JSON in the background, turns the "Labels" array into ModelOrderHistory entries in the
 * orders list, and then shows either the list or an error text. Tapping a row opens
 * ActivityOrderStatusDetail, and a returned result code of 12 reloads the list. DeleteAllOrders
 * calls the delete endpoint, shows a toast and closes the screen on success; both tasks share the
 * progressDialog field, and onDestroy cancels whichever is still running.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.ApplicationMemeFloristIndonesia.TrackerName;
import com.galsalio.indonesia.app.adapter.AdapterOrderHistory;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.galsalio.indonesia.app.model.ModelOrderHistory;
import com.galsalio.indonesia.app.section.model.Item;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderHistory extends Activity implements
        OnItemClickListener {

    /**
     * Variable Declaration
     */
    String customer_id;
    LinearLayout aoh_sidebar_ll;
    /**
     * Parallel arrays filled index by index in OrderHistory.onPostExecute; index i across all five
     * describes the same order, and they are reallocated on every load.
     */
    String[] image, order_id, status, recipient, item_no;
    Boolean isDrawerOpen = false;
    TextView aoh_tv_error;
    /**
     * Empty string means the last load succeeded; OrderHistory resets it to the literal "" before
     * each fetch and sets a message on any failure.
     */
    String error_msg;
    ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Passed to the adapter at construction and refilled by each OrderHistory run.
     */
    ArrayList<ModelOrderHistory> orders = new ArrayList<ModelOrderHistory>();
    ListView aoh_listView;
    AdapterOrderHistory adapterOrderHistory;
    /**
     * Kept as a field so onActivityResult can fetch the same listing URL again.
     */
    String weblink;
    ImageView delete_orders_iv;
    String delete_error_msg;
    /**
     * Shared by both tasks; each task's onPreExecute creates a new dialog and overwrites this
     * reference, so onPostExecute dismisses whichever dialog was created last.
     */
    ProgressDialog progressDialog;
    /**
     * Task references are held so onDestroy can cancel them while running.
     */
    OrderHistory orderHistory;
    DeleteAllOrders deleteAllOrders;

    Context localContext;
    SessionManager sessionManager;
    String[] drawer_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_order_history);
        localContext = ActivityOrderHistory.this;
        sessionManager = new SessionManager(localContext);
        drawer_items = getResources().getStringArray(R.array.array_side_drawer);

        // customer_id is only assigned for a logged-in session; otherwise checkLogin runs and
        // customer_id keeps its null value when the URLs below are built.
        if (sessionManager.isLoggedIn()) {
            HashMap<String, String> user = sessionManager.getUserDetails();
            customer_id = user.get("userid");
        } else {
            sessionManager.checkLogin();
        }
        aoh_listView = (ListView) findViewById(R.id.aoh_listView);
        aoh_listView.setOnItemClickListener(this);
        aoh_tv_error = (TextView) findViewById(R.id.aoh_tv_error);

        findViewById(R.id.aoh_back_ll).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Result code 4 is returned both here and in onBackPressed, so the caller
                        // sees the same code for either way of leaving.
                        setResult(4);
                        finish();
                    }
                });

        delete_orders_iv = (ImageView) findViewById(R.id.aoh_iv_delete);
        delete_orders_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can run only once, so each click creates a fresh task.
                deleteAllOrders = new DeleteAllOrders();
                deleteAllOrders.execute(getString(R.string.base_url)
                        + "mtd=deleteAllOrder&customer_id=" + customer_id);
            }
        });

        adapterOrderHistory = new AdapterOrderHistory(this,
                R.layout.activity_order_history, orders);

        weblink = getString(R.string.base_url) + "mtd=ordersListing&customer_id="
                + customer_id;

        // A new OrderHistory is created for every load for the same one-run-per-instance reason;
        // onActivityResult does the same.
        orderHistory = new OrderHistory();
        orderHistory.execute(weblink);

        //-----------------Google Analytics Code Start----------------------------
        Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
        t.setScreenName("Activity OrderHistory List");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(ActivityOrderHistory.this, getString(R.string.fb_app_id));
    }

    @Override
    public void onBackPressed() {
        setResult(4);
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row root is cast to LinearLayout; the order id is read from the row text and the
        // product id from that same view's tag.
        LinearLayout ll = (LinearLayout) view;

        TextView roh_tv_orderId = (TextView) ll
                .findViewById(R.id.roh_tv_orderId);
        Intent i = new Intent(ActivityOrderHistory.this,
                ActivityOrderStatusDetail.class);
        i.putExtra("order_id", roh_tv_orderId.getText().toString());
        i.putExtra("product_id", roh_tv_orderId.getTag().toString());
        // Opens the detail screen for a result; onActivityResult checks only the result code, not
        // this request code.
        startActivityForResult(i, 12);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a child result code of 12 triggers a reload; other codes leave the current list in
        // place.
        if (resultCode == 12) {
            orderHistory = new OrderHistory();
            orderHistory.execute(weblink);
        }
    }

    /**
     * Fetches and parses the order listing; onPreExecute and onPostExecute run on the UI thread,
     * and doInBackground runs on a worker thread.
     */
    private class OrderHistory extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error_msg = "";
            aoh_tv_error.setVisibility(View.GONE);
            // Both the adapter and the backing list are cleared before each fetch so a reload does
            // not append duplicates to the previous rows.
            adapterOrderHistory.clear();
            orders.clear();
            progressDialog = new ProgressDialog(localContext);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            // Non-cancelable, so the user cannot dismiss the dialog while the request is still in
            // flight.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            String result = null;
            InputStream inputStream = null;
            // Any network or stream exception returns null, which onPostExecute turns into the
            // generic retry message.
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(params[0]);
                HttpResponse httpResponse = httpclient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                inputStream = httpEntity.getContent();
                // Reads the body line by line with an 8-character buffer, re-adding a newline
                // after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                return jsonObject;
            }

            // A body that is not a JSON object also yields null rather than an exception.
            try {
                // Convert the String response to a JSONObject
                jsonObject = new JSONObject(result);
            } catch (JSONException jse) {
                jsonObject = null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                try {
                    // The server's "Labels" value decides the case: an object means the customer
                    // has no orders, while an array holds one entry per order.
                    Object labels = result.get("Labels");

                    if (labels instanceof JSONObject) {
                        error_msg = getString(R.string.noSucessfulOrders);
                    } else {
                        JSONArray resultJson = result.getJSONArray("Labels");
                        order_id = new String[resultJson.length()];
                        recipient = new String[resultJson.length()];
                        image = new String[resultJson.length()];
                        item_no = new String[resultJson.length()];
                        status = new String[resultJson.length()];
                        // An empty array, for example "Labels": [], shows error_no_result instead
                        // of an empty list.
                        if (resultJson.length() > 0) {
                            for (int i = 0; i < resultJson.length(); i++) {

                                JSONObject c = resultJson.getJSONObject(i);

                                order_id[i] = c.getString("order_id");
                                status[i] = c.getString("status");
                                image[i] = c.getString("image");
                                item_no[i] = c.getString("item");
                                recipient[i] = c.getString("receipent");
                                // The literal text "null" from the server becomes "No Recipient",
                                // and an empty status becomes "Pending"; for example
                                // {"receipent":"null","status":""} is shown as No Recipient /
                                // Pending.
                                if (recipient[i].equalsIgnoreCase("null")) {
                                    recipient[i] = "No Recipient";
                                }
                                if (status[i].equalsIgnoreCase("")) {
                                    status[i] = "Pending";
                                }
                            }

                            // Models are built only after the first loop has parsed every entry,
                            // so a missing key in any entry adds no orders at all.
                            for (int i = 0; i < order_id.length; i++) {
                                ModelOrderHistory order = new ModelOrderHistory(
                                        image[i], recipient[i], status[i],
                                        order_id[i], item_no[i]);
                                orders.add(order);
                            }

                        } else {
                            error_msg = getResources().getString(
                                    R.string.error_no_result);
                        }
                    }
                } catch (JSONException er) {
                    progressDialog.dismiss();
                    er.printStackTrace();
                    error_msg = "Unable to process request, please retry";
                }

            } else {
                error_msg = "Unable to process request, please retry";
            }

            // Compares references: the unchanged literal "" from onPreExecute is identical to the
            // literal here, so only a newly assigned message takes the error branch.
            if (error_msg != "" && error_msg != null) {
                progressDialog.dismiss();
                aoh_tv_error.setText(error_msg);
                aoh_tv_error.setVisibility(View.VISIBLE);
            } else {

                progressDialog.dismiss();
                // The adapter is attached only on success, so it is never bound while an error is
                // being shown.
                aoh_listView.setAdapter(adapterOrderHistory);
            }
        }
    }

    /**
     * Requests deletion of every order for customer_id and closes the activity if the server
     * confirms.
     */
    private class DeleteAllOrders extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delete_error_msg = "";
            progressDialog = new ProgressDialog(localContext);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        /**
         * Same download and parse logic as OrderHistory, returning null on network failure or bad
         * JSON.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            String result = null;
            InputStream inputStream = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(params[0]);
                HttpResponse httpResponse = httpclient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                return jsonObject;
            }
            try {
                // Convert the String response to a JSONObject
                jsonObject = new JSONObject(result);
            } catch (JSONException jse) {
                jsonObject = null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONObject jsonObject;
            String msg = "";

            progressDialog.dismiss();

            if (result != null) {
                try {
                    // Here "Labels" must be an object; its "msg" key marks success, and an array
                    // or a missing key counts as failure.
                    jsonObject = result.getJSONObject("Labels");
                    if (jsonObject.has("msg")) {
                        msg = jsonObject.getString("msg");
                    } else {
                        delete_error_msg = "Problem Occured while deleting.";
                    }

                } catch (JSONException er) {
                    er.printStackTrace();
                    delete_error_msg = "Unable to process request, please retry";
                }

            } else {
                delete_error_msg = "Unable to process request, please retry";
            }

            // Uses the same reference check against the literal "" that onPreExecute assigns; on
            // success the server's msg is shown as a toast before the activity finishes.
            if (delete_error_msg != "" && delete_error_msg != null) {
                ShowToastMessage.createToast(localContext,
                        delete_error_msg, false);
            } else {
                ShowToastMessage.createToast(localContext, msg,
                        false);
                ActivityOrderHistory.this.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling a running task means AsyncTask skips its onPostExecute, so it will not touch
        // the views or the dialog of a destroyed activity.
        if (orderHistory != null
                && orderHistory.getStatus() == AsyncTask.Status.RUNNING) {
            orderHistory.cancel(true);
        }
        if (deleteAllOrders != null
                && deleteAllOrders.getStatus() == AsyncTask.Status.RUNNING) {
            deleteAllOrders.cancel(true);
        }
        super.onDestroy();
        setResult(RESULT_CANCELED);
    }
}
