/*
 * Shows a browse screen that fetches one JSON document of featured images and province, city and
 * category lists, then lets the user narrow a product search through chained pickers. GetProvinces
 * downloads the document on a background thread, keeps its text in json, fills the province arrays
 * and starts the image slider. Each pick in ProvincesCityAndCategory then reparses that cached
 * text through getCity or getCategory to fill the next level. The has flags, the parallel id and
 * title arrays and selected_product_id are shared state that onClick reads to decide whether a
 * picker opens or a hint toast shows. The search button sends the chosen id, price text and place
 * name to the product search screen, while a side drawer rebuilt on each resume routes to other
 * screens or logs out.
 */
package com.galsalio.indonesia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.helper.AutoScrollViewPager;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.galsalio.indonesia.app.section.model.EntryAdapter;
import com.galsalio.indonesia.app.section.model.Item;
import com.galsalio.indonesia.app.section.model.ListViewItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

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

public class ActivityBrowse extends FragmentActivity implements View.OnClickListener {

    /**
     * Page the slider shows first once it is set up; nothing in this class changes it from 0.
     */
    int currentImage = 0;
    AutoScrollViewPager mViewPager;
    CirclePageIndicator fb_pager_circles;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Relative image paths from the featured array; ImagePagerAdapter prefixes each with the image
     * base URL and uses the array length as its page count.
     */
    String[] mImages;
    /**
     * Full response text kept so getCity and getCategory can reparse the labels object after each
     * pick without fetching again.
     */
    String json;
    Context globalContext;

    EditText fb_et_province, fb_et_city, fb_et_category, fb_et_price;
    Button fb_bt_search;
    String error_msg;
    /**
     * Gates for the three pickers: a picker opens only when its flag is true, and the flags decide
     * which hint toast shows otherwise.
     */
    Boolean hasProvinces = false, hasCity = false, hasCategory = false;
    GetProvinces getProvinces;

    /**
     * Parallel arrays filled in the same order, so a list position chosen in the picker indexes
     * the matching id in each of them.
     */
    String[] pro_title, pro_mega_id, pro_cat_id;
    String web_link;
    /**
     * selected_product_id is overwritten by each deeper pick, so it holds the category id of the
     * most specific level chosen: category over city over province.
     */
    String selected_product_id, price_range;
    SessionManager session;
    /**
     * Filled by getCity from the cached JSON; both id arrays take the category_id field, and
     * city_mega_id is then the key getCategory looks up.
     */
    String[] city_title, city_mega_id, city_cat_id;
    String[] cat_title, cat_mega_id, cat_cat_id;
    ProgressDialog progressDialog;

    private DrawerLayout mDrawerLayout;
    LinearLayout abop_ll_sidebar;
    private ListView mDrawerList;
    ArrayList<String> slider_imagesList;
    Boolean isDrawerOpen = false;
    ArrayList<Item> items = new ArrayList<Item>();
    EntryAdapter adapter;
    String[] drawer_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        // The province, city and category fields act as tap targets for pickers, so the keyboard
        // is kept hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        globalContext = this;
        session = new SessionManager(globalContext);
        // Slider images are cached in memory and on disc and decoded as RGB_565, which uses two
        // bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        //--Bind views
        fb_et_province = (EditText) findViewById(R.id.fb_et_province);
        fb_et_city = (EditText) findViewById(R.id.fb_et_city);
        fb_et_category = (EditText) findViewById(R.id.fb_et_category);
        fb_et_price = (EditText) findViewById(R.id.fb_et_price);
        fb_bt_search = (Button) findViewById(R.id.fb_bt_search);

        //--Set Click Listener
        fb_et_category.setOnClickListener(this);
        fb_et_city.setOnClickListener(this);
        fb_et_province.setOnClickListener(this);
        fb_bt_search.setOnClickListener(this);

        slider_imagesList = new ArrayList<String>();

        // The same URL is reused by onClick to retry the fetch when provinces failed to load.
        web_link = getResources().getString(R.string.base_url) + "mtd=HomeSearch";
        getProvinces = new GetProvinces();
        // The fetch starts before the slider views below are bound; this works because
        // onPostExecute is posted to the main thread, which is still busy in onCreate until the
        // views are assigned.
        getProvinces.execute(web_link);

        //--Slider------------------------------------------------------------
        mViewPager = (AutoScrollViewPager) findViewById(R.id.fb_pager);
        fb_pager_circles = (CirclePageIndicator) findViewById(R.id.fb_pager_circles);
        //--Slider-------------------------------------------------------------

        //  ----------------------- SIDE DRAWER -------------------------------
        mDrawerLayout = (DrawerLayout) findViewById(R.id.abop_drawer_layout);
        abop_ll_sidebar = (LinearLayout) findViewById(R.id.abop_ll_sidebar);
        abop_ll_sidebar.setOnClickListener(this);
        mDrawerList = (ListView) findViewById(R.id.abop_lv_sidebar);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow the order refreshSidebar builds: logged in gives home, account,
                // order history, info, settings, logout; logged out gives home, info, login, which
                // is why cases 1 and 2 branch on the session and cases 3 to 5 only occur when
                // logged in.
                switch (position) {
                    case 0:
                        mDrawerLayout.closeDrawers();
                        isDrawerOpen = false;
                        // Home keeps the user on this screen and only returns the slider to its
                        // first page.
                        mViewPager.setCurrentItem(0);
                        break;
                    case 1:
                        if (session.isLoggedIn()) {
                            Intent accountIntent = new Intent(globalContext, ActivityAccount.class);
                            startActivity(accountIntent);
                            mDrawerLayout.closeDrawers();
                            isDrawerOpen = false;
                        } else {
                            Intent info = new Intent(globalContext, ActivityInfo.class);
                            startActivity(info);
                            mDrawerLayout.closeDrawers();
                            isDrawerOpen = false;
                        }
                        break;
                    case 2:
                        if (session.isLoggedIn()) {
                            Intent i = new Intent(globalContext, ActivityOrderHistory.class);
                            // Started for a result with request code 666; the returned result is
                            // not read anywhere in this class.
                            startActivityForResult(i, 666);
                            mDrawerLayout.closeDrawers();
                            isDrawerOpen = false;
                        } else {
                            Intent i = new Intent(globalContext, ActivityLogin.class);
                            startActivity(i);
                            mDrawerLayout.closeDrawers();
                            isDrawerOpen = false;
                        }

                        break;
                    case 3:
                        Intent info = new Intent(globalContext, ActivityInfo.class);
                        startActivity(info);
                        mDrawerLayout.closeDrawers();
                        isDrawerOpen = false;
                        break;
                    case 4:
                        Intent settingIntent = new Intent(globalContext, ActivitySetting.class);
                        startActivity(settingIntent);
                        mDrawerLayout.closeDrawers();
                        isDrawerOpen = false;
                        break;

                    case 5:
                        //Logout
                        mDrawerLayout.closeDrawers();
                        isDrawerOpen = false;

                        // Clears the session first so refreshSidebar sees the logged-out state and
                        // rebuilds the shorter three-entry list.
                        session.finish_all_data_of_user();
                        refreshSidebar();
                        ShowToastMessage.createToast(globalContext, getString(R.string.logged_out), false);

                        break;

                    default:
                        break;
                }

            }
        });
        //-------------------- SIDE DRAWER -------------------------------------
        Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
        t.setScreenName("Activity Browse Products");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible text is cleared on resume; the loaded arrays, the has flags and
        // selected_product_id keep their values, so the pickers still open without a new fetch.
        fb_et_province.setText("");
        fb_et_city.setText("");
        fb_et_category.setText("");
        fb_et_price.setText("");
        // Reports the app as active to the Facebook SDK on every resume.
        AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
        // Rebuilt on each resume so returning from the login screen or from a logout elsewhere
        // shows the right drawer entries.
        refreshSidebar();
    }

    /**
     * Empties the old adapter and the items list before adding entries, otherwise each resume
     * would append another full set to the drawer. The logged-in string array must hold at least
     * six entries and the logged-out one at least three, since those indices are read directly.
     */
    private void refreshSidebar() {
        if (adapter != null) {
            adapter.clear();
        }

        if (items != null) {
            items.clear();
        }

        if (session.isLoggedIn()) {
            drawer_items = getResources().getStringArray(R.array.array_side_drawer);
            items.add(new ListViewItem(drawer_items[0], R.drawable.sb_home));
            items.add(new ListViewItem(drawer_items[1], R.drawable.sb_account));
            items.add(new ListViewItem(drawer_items[2], R.drawable.sb_order_history));
            items.add(new ListViewItem(drawer_items[3], R.drawable.sb_info));
            items.add(new ListViewItem(drawer_items[4], R.drawable.sb_setting));
            items.add(new ListViewItem(drawer_items[5], R.drawable.sb_logout));
            adapter = new EntryAdapter(globalContext, items);
            mDrawerList.setAdapter(adapter);
        } else {
            drawer_items = getResources().getStringArray(R.array.array_side_drawer1);
            items.add(new ListViewItem(drawer_items[0], R.drawable.sb_home));
            items.add(new ListViewItem(drawer_items[1], R.drawable.sb_info));
            items.add(new ListViewItem(drawer_items[2], R.drawable.sb_login));
            adapter = new EntryAdapter(globalContext, items);
            mDrawerList.setAdapter(adapter);
        }
    }


    //--On click listener
    @Override
    public void onClick(View view) {
        // Clicks from the drawer toggle, the three picker fields and the search button all arrive
        // here and are told apart by view id.
        switch (view.getId()) {
            case R.id.abop_ll_sidebar:
                // The drawer itself is asked whether it is open, since a swipe opens or closes it
                // without this class knowing.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawers();
                    isDrawerOpen = false;
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                    isDrawerOpen = true;
                }
                break;

            case R.id.fb_et_province:
                // If provinces are not loaded yet, for example after a failed fetch, tapping the
                // field retries the fetch instead of opening an empty picker.
                if (hasProvinces) {
                    provincesCityAndCategory = new ProvincesCityAndCategory(globalContext, pro_title, fb_et_province, "pro");
                    provincesCityAndCategory.show(getSupportFragmentManager(), "provinces");
                } else {
                    getProvinces = new GetProvinces();
                    getProvinces.execute(web_link);
                }

                break;
            case R.id.fb_et_city:
                // Cities exist only after a province pick ran getCity; without them the hint
                // depends on whether provinces loaded at all.
                if (hasCity) {
                    provincesCityAndCategory = new ProvincesCityAndCategory(globalContext, city_title, fb_et_city, "city");
                    provincesCityAndCategory.show(getSupportFragmentManager(), "city");
                } else if (hasProvinces) {
                    ShowToastMessage.createToast(globalContext, getString(R.string.noCity), false);
                } else {
                    ShowToastMessage.createToast(globalContext, getString(R.string.selectProvince), false);
                }
                break;
            case R.id.fb_et_category:
                // Same chain one level down: categories need a city pick, and the hint names the
                // level that is still missing.
                if (hasCategory) {
                    provincesCityAndCategory = new ProvincesCityAndCategory(globalContext, cat_title, fb_et_category, "cat");
                    provincesCityAndCategory.show(getSupportFragmentManager(), "category");
                } else if (hasCity) {
                    ShowToastMessage.createToast(globalContext, getString(R.string.noCategory), false);

                } else {
                    ShowToastMessage.createToast(globalContext, getString(R.string.selectCity), false);
                }
                break;

            case R.id.fb_bt_search:

                String city_name;
                // A province is the minimum needed to search; with an empty province field only a
                // toast is shown and nothing starts.
                if (fb_et_province.getText().toString().equals("")) {
                    ShowToastMessage.createToast(globalContext, getString(R.string.selectProvince), false);
                } else {
                    // The place sent is the city name when one was picked, else the province name;
                    // for example province text West Java with an empty city field sends West
                    // Java.
                    city_name = fb_et_province.getText().toString();
                    price_range = fb_et_price.getText().toString();
                    if (!fb_et_city.getText().toString().equals("")) {
                        city_name = fb_et_city.getText().toString();
                    } else {
                        city_name = fb_et_province.getText().toString();
                    }
                    Intent searchIntent = new Intent(globalContext, ActivityProductSearch.class);
                    // Carries the id of the deepest level picked, which may still be null if the
                    // activity has never had a pick.
                    searchIntent.putExtra("selected_id", selected_product_id);
                    searchIntent.putExtra("price", price_range);
                    searchIntent.putExtra("selected_city", city_name);
                    startActivity(searchIntent);
                }

                break;
        }
    }

    /**
     * Reads labels.city from the cached json, takes the array stored under the province's megamenu
     * id and fills the three city arrays. A missing key for that id throws JSONException, which is
     * caught and leaves hasCity false with no error text.
     */
    private void getCity(String mega_id) {
        error_msg = "";
        try {
            JSONObject labels = new JSONObject(json).getJSONObject("labels");
            // With no city section, no list or an empty list for this province, hasCity is false,
            // so the city field shows a hint instead of a picker.
            if (labels.has("city")) {
                JSONObject cityLists = labels.getJSONObject("city");
                JSONArray cityList = cityLists.getJSONArray(mega_id);

                // The arrays are replaced before the length check, so an empty list also clears
                // any cities from the previous province.
                city_mega_id = new String[cityList.length()];
                city_cat_id = new String[cityList.length()];
                city_title = new String[cityList.length()];

                if (cityList.length() > 0) {
                    hasCity = true;
                    for (int i = 0; i < cityList.length(); i++) {
                        JSONObject city = cityList.getJSONObject(i);
                        city_mega_id[i] = city.getString("category_id");
                        city_cat_id[i] = city.getString("category_id");
                        city_title[i] = city.getString("title");
                    }
                } else {
                    error_msg = getResources().getString(R.string.error_no_city);
                    hasCity = false;
                }

            } else {
                error_msg = getResources().getString(R.string.error_no_city);
                hasCity = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            hasCity = false;
        }

        // error_msg is only used here to decide the dismiss; the user sees the city hint later
        // when tapping the city field.
        if (error_msg != "" && error_msg != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Mirrors getCity for the next level: the key is the chosen city's category_id, and the
     * category arrays and hasCategory are filled from labels.category under that key.
     */
    private void getCategory(String mega_id) {
        error_msg = "";
        try {
            JSONObject labels = new JSONObject(json).getJSONObject("labels");
            if (labels.has("category")) {
                JSONObject categoryLists = labels.getJSONObject("category");
                JSONArray categoryList = categoryLists.getJSONArray(mega_id);

                // Replaced before the length check, so an empty list also drops the categories of
                // the previously chosen city.
                cat_mega_id = new String[categoryList.length()];
                cat_cat_id = new String[categoryList.length()];
                cat_title = new String[categoryList.length()];

                if (categoryList.length() > 0) {
                    hasCategory = true;
                    for (int i = 0; i < categoryList.length(); i++) {
                        JSONObject category = categoryList.getJSONObject(i);
                        cat_mega_id[i] = category.getString("category_id");
                        cat_cat_id[i] = category.getString("category_id");
                        cat_title[i] = category.getString("title");
                    }
                } else {
                    error_msg = getResources().getString(R.string.error_no_category);
                    hasCategory = false;
                }

            } else {
                error_msg = getResources().getString(R.string.error_no_category);
                hasCategory = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            hasCategory = false;
        }
        // As in getCity, no toast is shown here; the category field's click handler reports the
        // missing categories when tapped.
        if (error_msg != "" && error_msg != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // A task cancelled here never reaches onPostExecute.
        if (getProvinces != null && getProvinces.getStatus() == AsyncTask.Status.RUNNING) {
            // Cancelling with true also interrupts the background thread, which may abort a
            // request still waiting on the network.
            getProvinces.cancel(true);
        }
        super.onDestroy();
    }

    //--Get Provinces
    private class GetProvinces extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            String result = "";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(params[0]);
                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                // Reads the body as UTF-8 line by line with an 8-character buffer, adding a
                // newline after each line; the newlines do not change how the JSON parses.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                return object;
            }

            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                return object;
            }

            return object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset first so a leftover message from an earlier attempt does not mark this fetch
            // as failed.
            error_msg = "";
            progressDialog = new ProgressDialog(globalContext);
            progressDialog.setMessage(getString(R.string.gettingProvince));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            if (response != null) {
                try {
                    // The whole object is stored as text so the later city and category lookups
                    // can reparse it.
                    json = response.toString();
                    JSONObject labels = response.getJSONObject("labels");
                    //-----------------------------------------------------------------
                    JSONArray imagesJsonArray = labels.getJSONArray("featured");

                    mImages = new String[imagesJsonArray.length()];

                    for (int i = 0; i < imagesJsonArray.length(); i++) {
                        mImages[i] = imagesJsonArray.getString(i);
                    }


                    JSONArray provinces = labels.getJSONArray("provinces");

                    pro_mega_id = new String[provinces.length()];
                    pro_cat_id = new String[provinces.length()];
                    pro_title = new String[provinces.length()];

                    // An empty provinces array counts as an error, so the slider is not started
                    // and the province field will retry the fetch when tapped.
                    if (provinces.length() > 0) {
                        hasProvinces = true;
                        for (int i = 0; i < provinces.length(); i++) {
                            JSONObject jObj = provinces.getJSONObject(i);
                            pro_mega_id[i] = jObj.getString("megamenu_id");
                            pro_cat_id[i] = jObj.getString("category_id");
                            pro_title[i] = jObj.getString("title");
                        }
                    } else {
                        error_msg = getResources().getString(R.string.error_no_provinces);
                        hasProvinces = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hasProvinces = false;
                    // A parse failure uses a fixed English message rather than a string resource.
                    error_msg = "Unable to process request, please retry";
                }
            } else {
                error_msg = "Unable to process request, please retry";
            }

            // The slider is configured only on success, which means mImages is already filled
            // before ImagePagerAdapter reads its length.
            if (error_msg != "" && error_msg != null) {
                progressDialog.dismiss();
                ShowToastMessage.createToast(globalContext, error_msg, false);
            } else {
                progressDialog.dismiss();
                ImagePagerAdapter adapter = new ImagePagerAdapter();
                mViewPager.setAdapter(adapter);
                fb_pager_circles.setViewPager(mViewPager);
                // Keeps two pages on each side of the current one alive, so neighbouring images
                // are not reloaded while the slider scrolls.
                mViewPager.setOffscreenPageLimit(2);
                mViewPager.setCurrentItem(currentImage);
                // The same 4000 value is given to both the start call and the interval setter of
                // AutoScrollViewPager.
                mViewPager.startAutoScroll(4000);
                mViewPager.setInterval(4000);
            }
        }
    }

    //--Image pagerAdapter
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Pages come straight from mImages, one page for each featured image path.
         */
        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so identity is the
            // whole test.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated with a null parent and added to the container by hand below, as the
            // PagerAdapter contract expects.
            View view = inflater.inflate(R.layout.image_view, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
            // The loader pulls from its caches or the network asynchronously; only the completion
            // callback does any work, while start, failure and cancel leave the view as inflated.
            imageLoader.displayImage(getString(R.string.image_base_url) + mImages[position], imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // The bitmap is set along with a platform fade-in animation so each image
                    // appears smoothly when it finishes loading.
                    if (globalContext != null) {
                        Animation animation = AnimationUtils.loadAnimation(globalContext, android.R.anim.fade_in);
                        imageView.startAnimation(animation);
                        imageView.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            // Index 0 puts the new page first among the container's children; the pager places
            // pages by position, not by child order.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instantiateItem returned, since the view doubles as the page
            // key.
            container.removeView((View) object);
        }
    }

    //--Province Dialog

    ProvincesCityAndCategory provincesCityAndCategory;

    /**
     * One picker class serves all three levels. It holds the title list to show, the field to fill
     * and a tag, pro, city or cat, that decides what a pick triggers next.
     */
    private class ProvincesCityAndCategory extends DialogFragment {

        String[] dataString;
        EditText localEditText;
        String checkString;


        /**
         * The context argument is not stored; onCreateDialog builds with the activity's
         * globalContext instead.
         */
        public ProvincesCityAndCategory(Context context, String[] values, EditText editText, String check) {
            dataString = values;
            localEditText = editText;
            checkString = check;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(globalContext);

            LayoutInflater inflater = ActivityBrowse.this.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_selector_main, null);
            ListView dsm_listView = (ListView) view.findViewById(R.id.dsm_listView);

            // Titles are copied in array order, so the clicked position equals the index into the
            // matching id arrays.
            ArrayList<String> list = new ArrayList<String>(dataString.length);
            for (int i = 0; i < dataString.length; i++) {
                list.add(dataString[i]);
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(globalContext, R.layout.simple_list_item, list);
            // The dropdown layout only matters for spinners; the list view here uses
            // simple_list_item for its rows.
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            dsm_listView.setAdapter(dataAdapter);

            builder.setView(view);
            final AlertDialog OptionDialog = builder.create();
            dsm_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Sets the field text first, then runs the follow-up for the level. A province
                    // pick clears city and category text, drops hasCategory and loads cities for
                    // pro_mega_id at the same position; for example position 2 uses pro_mega_id[2]
                    // as the key into labels.city.
                    String selectedFromList = (String) (parent.getItemAtPosition(position));
                    localEditText.setText(selectedFromList);
                    if (checkString.equalsIgnoreCase("pro")) {
                        fb_et_city.setText("");
                        fb_et_category.setText("");
                        hasCategory = false;
                        selected_product_id = pro_cat_id[position];
                        getCity(pro_mega_id[position]);
                    } else if (checkString.equalsIgnoreCase("city")) {
                        // A city pick clears only the category text and loads categories keyed by
                        // that city's category_id.
                        fb_et_category.setText("");
                        selected_product_id = city_cat_id[position];
                        getCategory(city_mega_id[position]);
                    } else if (checkString.equalsIgnoreCase("cat")) {
                         selected_product_id = cat_cat_id[position];
                    }
                    // The dialog is closed only after the next level's arrays and flags are
                    // filled, so a tap on the next field straight away sees them.
                    OptionDialog.dismiss();
                }
            });
            return OptionDialog;
        }
    }

    /**
     * Declares a callback taking the same three values the search button puts into its intent: the
     * selected id, the price range and the place name.
     */
    public interface SearchProduct {
        public void searchForProduct(String selectedId, String priceRange, String city_name);
    }


}
