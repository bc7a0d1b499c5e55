/*
 * Lets the user find a place and returns it to the caller as result extras. Two searches feed the
 * same list. Typing runs a map POI search in the city found by reverse geocoding the last known
 * location, and the search button sends the keyword to the server through AddressSearchModel. The
 * city field links the two: it stays null until a reverse geocode answers, and until then each
 * keystroke requests one again instead of searching. Tapping a row puts its name, lat, lng and
 * address into the result and finishes.
 */
package com.valrelia.client.app.activitys.address;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.R;
import com.valrelia.client.app.api.Address;
import com.valrelia.client.app.base.BaseActivity;
import com.valrelia.client.app.network.EDJError;
import com.valrelia.client.app.utils.Utils;
import com.valrelia.client.app.view.CanClearEditText;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener,
        MKSearchListener {
    private CanClearEditText mEditTextKeyword;
    private ListView mListViewAddress;
    private AddressAdapter mAddressAdapter;
    private View viewNoData;
    private AddressSearchModel mSearchModel;
    private FrameLayout view_search_destination;
    private Button searchBtn;
    private MKSearch mkSearch;
    
    /**
     * Set only by onGetAddrResult. While it is null, keystrokes cannot start a POI search.
     */
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);

        initViews();
        initData();
    }

    @Override
    public void onBackPressed() {
        // An explicit cancel tells the caller to keep its previous choice. The title bar back
        // button finishes without setting a result, which also reaches the caller as
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        mEditTextKeyword = (CanClearEditText) findViewById(R.id.edt_input);
        mListViewAddress = (ListView) findViewById(R.id.lv_address_list);
        viewNoData = findViewById(R.id.view_no_data);
        findViewById(R.id.leftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("搜索");

        searchBtn = (Button) findViewById(R.id.btn_search);
        searchBtn.setBackgroundResource(R.drawable.btn_verifycode);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                searchAddress();
            }
        });

        mListViewAddress.setOnItemClickListener(this);
        mEditTextKeyword.addTextChangedListener(this);
        mEditTextKeyword.setIsForbidSpace(true);

        // The destination panel is shown only when the activity is launched with comefrom equal to
        // routechoose, and the first edit of the keyword hides it again.
        String flag = getIntent().getStringExtra("comefrom");
        view_search_destination = (FrameLayout) findViewById(R.id.view_search_destination);
        if (flag != null && flag.equals("routechoose")) {
            view_search_destination.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        mAddressAdapter = new AddressAdapter(this);
        mSearchModel = new AddressSearchModel();
        mSearchModel.setListener(new AddressSearchModelListenerImpl());

        mListViewAddress.setAdapter(mAddressAdapter);
        mkSearch = new MKSearch();
        // The map search is initialised with this activity as listener before any reverseGeocode
        // or poiSearchInCity call, because results arrive through the MKSearchListener methods
        // below.
        mkSearch.init(KKApplication.getInstance().getBmapManager(), this);
        Location location = KKApplication.getInstance().getLastKownLocation();
        if (location != null) {
        	// Coordinates are converted to integer micro-degrees; for example, latitude 39.915
        	// becomes 39915000. With no known location, city stays null.
        	GeoPoint geoPoint = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mkSearch.reverseGeocode(geoPoint);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        // The row is looked up in the adapter's current list, so the position must match the data
        // last passed to setData.
        Address address = mAddressAdapter.getData().get(position);
        if (address != null) {
            try {
                intent.putExtra("name", address.getName());
                intent.putExtra("lat", address.getLocation().lat);
                intent.putExtra("lng", address.getLocation().lng);
                // A null detail address is left out of the extras, so the caller reads it back as
                // null.
                if (address.getAddress() != null) {
                    intent.putExtra("address", address.getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // RESULT_OK is set even if putting the extras threw. In that case the caller gets
        // whichever extras were put before the failure.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// The reverse geocode below answers asynchronously, so the keystroke that triggers it does
		// not itself search. The next keystroke after city is set does.
		if (city != null) {
			mkSearch.poiSearchInCity(city, mEditTextKeyword.getText());
		} else if (KKApplication.getInstance().getLastKownLocation() != null) {
			Location location = KKApplication.getInstance()
					.getLastKownLocation();
			GeoPoint geoPoint = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mkSearch.reverseGeocode(geoPoint);
		}
        view_search_destination.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void searchAddress() {
        // A blank keyword cancels any server search still held and empties the list instead of
        // sending a request. The no-data view is hidden either way and reappears only when a
        // search returns nothing.
        if (!TextUtils.isEmpty(mEditTextKeyword.getText().trim())) {
            mSearchModel.search(mEditTextKeyword.getText().trim());
            viewNoData.setVisibility(View.GONE);
        } else {
            viewNoData.setVisibility(View.GONE);
            mSearchModel.cancel();
            mAddressAdapter.setData(null);
        }
    }

    private void onSelectedAddress(Address addr) {
        if (addr != null) {
            Utils.hideKeyboard(this);
            Intent data = new Intent();
            data.putExtra("selected_address", addr);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class AddressSearchModelListenerImpl implements AddressSearchModel.AddressSearchModelListener {

		@Override
		public void onSearchCompleted(List<Address> addressList) {
			mAddressAdapter.setData(addressList);
			// The model always passes a non-null list, and an empty one shows the no-data view.
			if (addressList.size() > 0) {
				viewNoData.setVisibility(View.GONE);
			} else {
				viewNoData.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSearchFailed(EDJError error) {
		}
	}


	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		// A failed lookup leaves city unchanged, so a later keystroke retries the reverse geocode
		// while city is still null.
		if (iError != 0 || result == null) {
			return;
		}
		city = result.addressComponents.city;
	}


	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		
	}


	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		
	}


	@Override
	public void onGetPoiDetailSearchResult(int type, int iError) {
		
	}


	@Override
	public void onGetPoiResult(MKPoiResult res, int type, int iError) {
		// A POI result that arrives after the keyword field was cleared is dropped, so it does not
		// refill an emptied list.
		if(!TextUtils.isEmpty(mEditTextKeyword.getText().toString().trim())){
			if (iError != 0 || res == null
					|| res.getAllPoi() == null
					|| res.getAllPoi().size() == 0) {
				mAddressAdapter.setData(null);
				viewNoData.setVisibility(View.VISIBLE);
			} else {
				viewNoData.setVisibility(View.GONE);
				if (res != null) {
					try {
						List<Address> addrs = new ArrayList<Address>();
						for (MKPoiInfo info : res.getAllPoi()) {
							Address address = new Address();
							address.setName(info.name);
							address.setAddress(info.address);
							// Points come back in micro-degrees and are turned back into degree
							// strings; for example, 39915000 / 1e6 gives "39.915".
							address.setBMLocation(String.valueOf(info.pt.getLatitudeE6()/1e6), String.valueOf(info.pt.getLongitudeE6()/1e6));
							addrs.add(address);
						}
						mAddressAdapter.setData(addrs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}


	@Override
	public void onGetShareUrlResult(MKShareUrlResult result, int type, int iError) {
		
	}


	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		
	}


	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		
	}


	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		
	}
}
