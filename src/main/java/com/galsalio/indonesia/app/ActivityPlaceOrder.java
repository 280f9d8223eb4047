/*
 * Collects the delivery details for one product order on a form, checks them, and sends them to
 * the server as a single GET query string from a background task. The launching Intent prefills
 * the product id, city, title and price. Date, time and template-message dialogs write both the
 * visible form text and the activity fields that are later sent. On submit the code requires a
 * login, then checkAllValidation, then URI-encodes each field and runs PlaceOrder. PlaceOrder's
 * completion step reads the server's "Labels" object and either shows a toast with the error or
 * shows a success dialog and resets the form.
 */
package com.galsalio.indonesia.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handler serves every clickable view on the screen and dispatches on the view id. The
 * inner dialog fragments are non-static, so they read and write this activity's fields and views
 * directly.
 */
public class ActivityPlaceOrder extends FragmentActivity implements View.OnClickListener {
	
	EditText		fo_et_productId, fo_et_delivery_address, fo_et_city, fo_et_company,
					fo_et_notes, fo_et_attention, fo_et_sender, fo_et_custom_msg,
					fo_et_template;
	Button			fo_bt_submit;
	CheckBox		fo_cb_agree;
	LinearLayout	fo_ll_term_n_cond, apo_back_ll;	
	TextView		fo_tv_delivery_date, fo_tv_delivery_time, apo_tv_title;
	/**
	 * Except for validation_error and response_error, these hold per-submit copies of the form
	 * values, URI-encoded just before the request is built. del_date and del_time are written only
	 * by the picker callbacks, already in server format, and go into the query without further
	 * encoding.
	 */
	String			validation_error, product_id, customer_id, del_add, city, 
					del_company, attention_to, sender, template_msg, custom_msg, 
					notes, del_date, del_time, response_error, product_price,
					product_code;
	/**
	 * Holds the activity itself. Inner fragments, dialogs and toasts use it as their Context.
	 */
	Context globalContext;
	PlaceOrder placeOrder;
	ProgressDialog progressDialog;
	SessionManager sessionManager;
	DatePickerFragment datePickerFragment;
	TimePickerFragment timePickerFragment;
	TemplateMessage templateMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		
		globalContext = this;		
		
        fo_et_productId 	  = (EditText)findViewById(R.id.fo_et_productId);
        fo_et_delivery_address   = (EditText)findViewById(R.id.fo_et_delivery_address);
        fo_et_city        = (EditText)findViewById(R.id.fo_et_city);
        fo_et_attention        = (EditText)findViewById(R.id.fo_et_attention);
        fo_et_sender        = (EditText)findViewById(R.id.fo_et_sender);
        fo_et_company        = (EditText)findViewById(R.id.fo_et_company);
        fo_et_custom_msg  = (EditText)findViewById(R.id.fo_et_custom_msg);
        fo_et_notes       = (EditText)findViewById(R.id.fo_et_notes);
        
        fo_cb_agree 	 = (CheckBox)findViewById(R.id.fo_cb_agree);
        fo_ll_term_n_cond 	 = (LinearLayout)findViewById(R.id.fo_ll_term_n_cond);
        apo_back_ll	 = (LinearLayout)findViewById(R.id.apo_back_ll);
        apo_tv_title = (TextView)findViewById(R.id.apo_tv_title);
        
        fo_tv_delivery_date    = (TextView)findViewById(R.id.fo_tv_delivery_date);
        fo_tv_delivery_time     = (TextView)findViewById(R.id.fo_tv_delivery_time);
        
        fo_et_template    = (EditText)findViewById(R.id.fo_et_template);
        
        apo_back_ll.setOnClickListener(this);
        fo_ll_term_n_cond.setOnClickListener(this);
        fo_tv_delivery_date.setOnClickListener(this);
        fo_tv_delivery_time.setOnClickListener(this);
        fo_et_template.setOnClickListener(this);
        
        sessionManager = new SessionManager(globalContext);
        
        fo_bt_submit = (Button) findViewById(R.id.fo_bt_submit);
        fo_bt_submit.setOnClickListener(this);
        
        // product_price comes only from the Intent extra. The form never shows it, but it is sent
        // as the order total.
        fo_et_productId.setText(getIntent().getStringExtra("product_id"));
        fo_et_city.setText(getIntent().getStringExtra("selected_city"));
        apo_tv_title.setText(getString(R.string.title_browse_order1)+" ("+getIntent().getStringExtra("product_code")+")");
        product_price = getIntent().getStringExtra("product_price");
        
        // Sends one screen-view hit to the analytics tracker each time the activity is created.
        Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
        t.setScreenName("Activity Place Order");
        t.send(new HitBuilders.AppViewBuilder().build());

	}
	
	/**
	 * Refills the product id, city and price the same way onCreate does from the Intent, but
	 * leaves the title untouched.
	 */
	public void getOrderData(String product_id, String product_code, 
			   String 	price, 
	           String 	deliveryCity ){
		fo_et_productId.setText(product_id);
		fo_et_city.setText(deliveryCity);
		product_price = price;
	}
		    	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apo_back_ll:
			finish();
			break;
			
		case R.id.fo_tv_delivery_date:
			datePickerFragment = new DatePickerFragment();
			datePickerFragment.show(getSupportFragmentManager(), "date");
			break;
			
		case R.id.fo_tv_delivery_time:
			// The time picker opens only after a date has been picked. This is detected by
			// comparing the label with the literal placeholder "Delivery Date*".
			if(fo_tv_delivery_date.getText().toString().equals("Delivery Date*")){
				ShowToastMessage.createToast(globalContext, getString(R.string.selectDate), false);
			} else {
				timePickerFragment = new TimePickerFragment();
				timePickerFragment.show(getSupportFragmentManager(), "time");
			}
			
			break;
			
		case R.id.fo_et_template:
			// A new list dialog is built on every tap, from the string-array resource of template
			// messages.
			templateMessage = new TemplateMessage(globalContext, getResources().getStringArray(R.array.array_template_msg));
			templateMessage.show(getSupportFragmentManager(), "Template");
			break;
				
		case R.id.fo_ll_term_n_cond:
           AlertDialog.Builder tnc_builder = new AlertDialog.Builder(globalContext);
           LayoutInflater inflater = getLayoutInflater();
           tnc_builder.setTitle(getString(R.string.tAndC));
                           
           View tncView = inflater.inflate(R.layout.dialog_term_n_cond, null);
           WebView webView = (WebView)tncView.findViewById(R.id.dtnc_wv_webview);
           // Returning true consumes long presses, so the terms page offers no text selection or
           // context menu.
           webView.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View v) {
                   return true;
               }
           });
           
           webView.setLongClickable(false);
           // The terms text is a bundled HTML asset, so it is loaded locally rather than over the
           // network.
           webView.loadUrl("file:///android_asset/terms_and_condition.html");
           
           tnc_builder.setView(tncView);
           // Agreeing ticks the checkbox that checkAllValidation requires. Disagreeing clears it
           // again.
           tnc_builder.setPositiveButton(getResources().getString(R.string.tnc_agree), new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   fo_cb_agree.setChecked(true);
                   dialog.dismiss();
               }
           });
           
           tnc_builder.setNegativeButton(getResources().getString(R.string.tnc_disagree), new DialogInterface.OnClickListener() {
               
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   fo_cb_agree.setChecked(false);
                   dialog.dismiss();
               }
           });
            
           AlertDialog tncDialog = tnc_builder.create();
           tncDialog.show();
			break;
			
		case R.id.fo_bt_submit:
			// Submit requires a logged-in session first and passes validation second. Only after
			// both succeed are the fields encoded and the request started.
			if(sessionManager.isLoggedIn()){
				if(checkAllValidation()){
					product_id = fo_et_productId.getText().toString();
					// Uri.encode percent-encodes reserved characters, so user text cannot split
					// the query string. For example "A & B" becomes "A%20%26%20B" instead of
					// starting a new parameter at "&".
					product_id = Uri.encode(product_id);
					
					// The customer id is read from the session's user-details map under the key
					// "userid".
					customer_id 	= sessionManager.getUserDetails().get("userid");
					
					del_add 	= fo_et_delivery_address.getText().toString();
					del_add		= Uri.encode(del_add);
					
					attention_to 	= fo_et_attention.getText().toString();
					attention_to 	= Uri.encode(attention_to);
					
					sender 	= fo_et_sender.getText().toString();
					sender 	= Uri.encode(sender);
					
					del_company 	= fo_et_company.getText().toString();
					del_company		= Uri.encode(del_company);
					
					city 	= fo_et_city.getText().toString();
					city		= Uri.encode(city);
					
					template_msg 	= fo_et_template.getText().toString();
					template_msg		= Uri.encode(template_msg);
					
					custom_msg 	= fo_et_custom_msg.getText().toString();
					custom_msg		= Uri.encode(custom_msg);
					
					notes 	= fo_et_notes.getText().toString();
					notes		= Uri.encode(notes);
					
					// This check uses the raw field text, not the encoded value. When the template
					// field holds this fixed placeholder choice, the template parameter is sent
					// empty and only the custom message carries text.
					if(fo_et_template.getText().toString().equalsIgnoreCase("*Tulis pesan sendiri*")){
						template_msg = "";
					}
					
					// The quantity is always 1 and the total is the Intent price. The base_url
					// resource is concatenated directly in front, so it must already end where a
					// parameter list can begin.
					String webLink = "mtd=orderProductFormSubmit&product_id="+product_id+"&customer_id="+Uri.encode(customer_id)+
					"&total="+Uri.encode(product_price)+"&quantity=1&delivery_add="+del_add+"&d_date="+del_date+"&d_time="+del_time+
					"&delivery_company="+del_company+"&delivery_city="+city+"&attention_to="+attention_to+
					"&sender="+sender+"&t_msg="+template_msg+"&c_msg="+custom_msg+"&notes="+notes;					
					
					placeOrder = new PlaceOrder();
					placeOrder.execute(getResources().getString(R.string.base_url)+webLink);
					
				}else{
					// validation_error holds the message of the first check that failed.
					ShowToastMessage.createToast(globalContext, validation_error, false);
				}
			}else{
				ShowToastMessage.createToast(globalContext, getString(R.string.pleaseLogin), true);

				// The unsent order is not retried after login; the user returns to this form and
				// must submit again.
				Intent i = new Intent(globalContext, ActivityLogin.class);
				startActivity(i);
			}
			break;
		}
	}
	
	/**
	 * Runs the checks in a fixed order and stops at the first failure, so only one message is
	 * reported at a time. Company, custom message and notes are optional. Date and time count as
	 * missing while their labels still equal the literal placeholder strings.
	 */
	private boolean checkAllValidation(){
		boolean status = true;
		if(fo_et_productId.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectProduct);
		}else if(fo_et_delivery_address.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectAddress);
		}else if(fo_et_city.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectDeliveryCity);
		}else if(fo_tv_delivery_date.getText().toString().equals("Delivery Date*")){
			status = false;
			validation_error = getString(R.string.selectDeliveryDate);
		}else if(fo_tv_delivery_time.getText().toString().equals("Delivery Time*")){
			status = false;
			validation_error = getString(R.string.selectDeliveryTime);
		}else if(fo_et_attention.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectDeliveryAttention);
		}else if(fo_et_sender.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectDeliverySender);
		}else if(fo_et_template.getText().toString().equals("")){
			status = false;
			validation_error = getString(R.string.selectDeliveryTemplate);
		}else if(!fo_cb_agree.isChecked()){
			status = false;
			validation_error = getString(R.string.agreeTAndC);
		}
		return status;
	}
	
	/**
	 * params[0] is the full request URL. The task yields the parsed JSON body, or null if anything
	 * fails, and onPostExecute runs on the UI thread.
	 */
	private class PlaceOrder extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			String body = "";
			HttpResponse response;
			StringBuilder sb;
			InputStream is;
			BufferedReader reader;
			HttpEntity entity;
			try{
				HttpClient myClient = new DefaultHttpClient();
				HttpGet myConnection = new HttpGet(params[0]);
				response = myClient.execute(myConnection);	              
				entity  = response.getEntity();			  
	            is = entity.getContent();
	
	            // Reads the response as UTF-8 text line by line and rejoins the lines with
	            // newlines before parsing the whole body as one JSON object.
	            reader = new BufferedReader(new InputStreamReader(is,"utf-8"),8);
	            sb = new StringBuilder();
	            
	            String line = null;
	            while ((line = reader.readLine()) != null){
	            	sb.append(line + "\n");
	            }	
	
	            is.close();
	            body = sb.toString();
	            
	            json=new JSONObject(body);
			}catch(Exception e){
				return json;
			}
            
            return json;
		}
		
        @Override
        protected void onPreExecute() {
         super.onPreExecute();
         // Clearing the error before each run matters because success is decided later only by
         // this field staying empty.
         response_error = "";
         progressDialog = new ProgressDialog(globalContext);
         progressDialog.setMessage(getString(R.string.placingOrder));
         // The dialog cannot be dismissed, which blocks further taps on the form until the request
         // finishes.
         progressDialog.setCancelable(false);
         progressDialog.setIndeterminate(true);
         progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(JSONObject response) {
        	super.onPostExecute(response);
        	
        	progressDialog.dismiss();
        	
        	// check for empty data
	       if (response != null) {
	          try {
					// Expects {"Labels": {...}}. The presence of order_id means the order was
					// accepted; otherwise Labels.msg becomes the error. A missing Labels or msg
					// throws and falls back to the generic message.
					JSONObject labels = response.getJSONObject("Labels");	          
				  	if(labels.has("order_id")){	  				  		
				  		labels.getString("msg");
				  			  
				  	} else{
				  		response_error = labels.getString("msg");
				  	}
			} catch (JSONException e) {
				e.printStackTrace();
				response_error = getString(R.string.placingOrderUnable);
			}
	       } else {
	    	   response_error = getString(R.string.placingOrderUnable);
	       }
	       
	       // An empty response_error selects the success branch.
	       if((response_error != "") && (response_error != null)){
	    	   progressDialog.dismiss();
	    	   ShowToastMessage.createToast(globalContext, response_error, false);
	    	   
	       } else {
	    	   progressDialog.dismiss();
	    	   
	    	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
               		globalContext);
	    	   
	    	   alertDialogBuilder.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.order_sent))
				.setCancelable(false)
				
				.setPositiveButton(getString(R.string.alert_okay),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Opens order history for a result with request code 0. onActivityResult
						// forwards result code 4 from it.
						startActivityForResult(new Intent(globalContext, ActivityOrderHistory.class), 0);
					}
				});	    	  
	    	   AlertDialog alertDialog = alertDialogBuilder.create();
	    	   
	    	   alertDialog.show();
	    	   
	    	   // Clears every input after a successful order. The date and time labels go back to
	    	   // their resource placeholder texts in gray, so a new order needs both picked again.
	    	   fo_et_productId.setText("");
	    	   fo_et_delivery_address.setText("");
	    	   fo_et_city.setText("");
	    	   fo_et_company.setText("");
	    	   fo_et_attention.setText("");
	    	   fo_et_sender.setText("");
	    	   fo_et_custom_msg.setText("");
	    	   fo_et_notes.setText("");
	    	   fo_et_template.setText("");
	    	   
	    	   fo_tv_delivery_date.setText(globalContext.getResources().getString(R.string.order_delivery_date));
	    	   fo_tv_delivery_date.setTextColor(getResources().getColor(R.color.app_gray));
	    	   
	    	   fo_tv_delivery_time.setText(globalContext.getResources().getString(R.string.order_delivery_time));
	    	   fo_tv_delivery_time.setTextColor(getResources().getColor(R.color.app_gray));
	       }
	       
        }
	}
	
	@Override
	public void onDestroy(){
		// A running request is cancelled when the screen is destroyed, because its completion
		// step touches this activity's views and dialogs.
		if(placeOrder!=null){
			if(placeOrder.getStatus()==AsyncTask.Status.RUNNING){
				placeOrder.cancel(true);
			}	            
        }
		setResult(RESULT_CANCELED);
        super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Result code 4 from the order history screen is passed back up unchanged and closes this
		// screen too.
		if(resultCode == 4){
			setResult(4);
			finish();
			
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	        // The picker opens on today, but the minimum date set below makes it select from the
	        // next day on.
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        
	        DatePickerDialog datePickerDialog = new DatePickerDialog(globalContext, this, year, month, day);        
	       
	        //Only allow dates from tomorrow on
	        datePickerDialog.getDatePicker().setMinDate(new Date().getTime() + (1000 * 60 * 60 * 24));
	        
	        return datePickerDialog;
	        	        
	    }

	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
	    	// Builds a calendar at midnight of the picked day. monthOfYear is zero-based, as
	    	// Calendar expects.
	    	GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	    	
	    	setDate(cal);
	    }
	    
	    public void setDate(final Calendar calendar) {
	        // The first format is for display and the second is sent to the server. A pick of day
	        // 5 in March of year Y shows "05-03-Y" and stores "Y-03-05" in del_date.
	        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
	        
	        del_date = dateFormat2.format(calendar.getTime());
	        fo_tv_delivery_date.setText(dateFormat.format(calendar.getTime()));
	        fo_tv_delivery_date.setTextColor(getResources().getColor(R.color.app_black));
	    }
	    
	}
	
	public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	        // Create a new instance of TimePickerDialog and return it
	        TimePickerDialog timePickerDialog = new TimePickerDialog(globalContext, this, 8, 00, true);
	               
	        return timePickerDialog;
	    }

	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    			
	    	String min = String.valueOf(minute);	    	
	    	       	
		    // Accepts hours 8 through 20 inclusive, so 20:59 is allowed and 21:00 or 07:30 is
		    // rejected with a toast. Minutes below 10 get a leading zero, but the hour does not: 9
		    // and 5 store "9:05:00" and show "9:05".
		    if((hourOfDay > 7) && (hourOfDay < 21)){
		    	if(minute<10){
		    		min = "0"+minute;
		    	}
		    	del_time = hourOfDay+":"+min+":00";
		    	fo_tv_delivery_time.setText(hourOfDay + ":" + min);
		    	fo_tv_delivery_time.setTextColor(getResources().getColor(R.color.app_black));
		    } else {
		    	ShowToastMessage.createToast(globalContext, getString(R.string.timeError), false);		    	
		    }
	        
	    }
	}
	
	@SuppressLint("ValidFragment")
	private class TemplateMessage extends DialogFragment {
		/**
		 * The template messages shown as list rows, in resource order.
		 */
		String[] templateString;

		public TemplateMessage(Context context, String[] arrayData) {
			this.templateString = arrayData;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(globalContext);
			LayoutInflater inflater = ActivityPlaceOrder.this.getLayoutInflater();
			
			final View view = inflater.inflate(R.layout.dialog_selector_main, null);
			ListView dsm_listView = (ListView) view.findViewById(R.id.dsm_listView);
			
			// Copies the array into a list for the adapter. The list is sized up front to the
			// array length.
			ArrayList<String> list = new ArrayList<String>(
					templateString.length);
			
			for (int i = 0; i < templateString.length; i++) {
				list.add(templateString[i]);
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					globalContext, R.layout.simple_list_item, list);
			
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dsm_listView.setAdapter(dataAdapter);

			builder.setView(view);
			// The dialog is created before the item listener is attached, so the listener can
			// capture it and dismiss it after a pick.
			final AlertDialog OptionDialog = builder.create();			
			dsm_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The chosen text fills the template field, which satisfies the non-empty
					// template check in checkAllValidation.
					String selectedFromList = (String) parent.getItemAtPosition(position);

					fo_et_template.setText(selectedFromList);	
					OptionDialog.dismiss();
				}
			});

			return OptionDialog;
		}		
	}
	
}
