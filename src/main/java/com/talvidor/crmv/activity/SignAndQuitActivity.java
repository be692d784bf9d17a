/*
 * Shows a sign-in place and the user's current position on a Baidu map and reports how far apart
 * they are. onCreate reads the intent extras in initData, then initView labels the screen, centres
 * and marks the map on the point stored in the VALUE JSON, and fills the address and offset texts.
 * Tapping the relocation row starts a location request with the activity as listener.
 * onReceiveLocation takes the first fix, stops the request, moves the map there and writes the
 * fix's address and its distance from the LATITUDE/LONTITUDE target. The map view follows the
 * activity's resume, pause and destroy calls.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.PermissionHelper;
import com.talvidor.crmv.util.LocationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignAndQuitActivity extends BaseActivity implements
		BDLocationListener {
	/**
	 * Keys of the intent extras read in initData: LATITUDE and LONTITUDE are read as doubles, the
	 * rest as strings, and VALUE holds the text of a JSON object.
	 */
	public static final String VALUE = "value";
	public static final String ADDRESS = "address";
	public static final String LOCATION = "location";
	public static final String ERROR = "error";
	public static final String LATITUDE = "latitude";
	public static final String LONTITUDE = "lontitude";
	public static final String SIGNERROR = "signError";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_signandquit);
		initData();
		initView();
	}

	private void initData() {
		Intent intent = getIntent();
		this.address = intent.getStringExtra(ADDRESS);
		this.location = intent.getStringExtra(LOCATION);
		this.error = intent.getStringExtra(ERROR);
		// Without these extras both coordinates stay -1, and onReceiveLocation then measures the
		// distance to that point.
		this.latitude = intent.getDoubleExtra(LATITUDE, -1d);
		this.longtitude = intent.getDoubleExtra(LONTITUDE, -1d);
		this.signError = intent.getStringExtra(SIGNERROR);

		String valueStr = intent.getStringExtra(VALUE);
		// If the VALUE extra is absent or does not parse as a JSON object, value is left empty and
		// initView's value.getDouble calls throw JSONException.
		try {
			this.value = valueStr == null ? new JSONObject() : new JSONObject(valueStr);
		} catch (JSONException e) {
			this.value = new JSONObject();
			e.printStackTrace();
		}

		// On API 19 and above the root layout gets 19dp of top padding, which Global.dip2px
		// converts to pixels.
		RelativeLayout totalLayout = (RelativeLayout) findViewById(R.id.sign_record_main);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			int y = Global.dip2px(getApplicationContext(), 19);
			totalLayout.setPadding(0, y, 0, 0);

		}

		// getActionBar can return null when the theme has no action bar, so it is checked before
		// hiding.
		if (this.getActionBar() != null) {
			this.getActionBar().hide();
		}

	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title_text_view);
		title.setText(LanguagesHelper.INSTANCE.getUiAttendanceTitle());

		TextView addressTitle = (TextView) findViewById(R.id.address);
		addressTitle
				.setText(LanguagesHelper.INSTANCE.getUiAttendanceAttendancePlace());

		TextView addressNowTitle = (TextView) findViewById(R.id.address_now);
		addressNowTitle
				.setText(LanguagesHelper.INSTANCE.getUiAttendanceCurrentLocation());

		TextView maxOffsetTitle = (TextView) findViewById(R.id.max_offset_title_text_view);
		maxOffsetTitle .setText(LanguagesHelper.INSTANCE.getUiAttendanceMaxOffset());

		TextView currentOffsetTitle = (TextView) findViewById(R.id.current_offset_title_text_view);
		currentOffsetTitle .setText(LanguagesHelper.INSTANCE.getUiAttendanceCurrentOffset());

		// The map starts in normal mode at zoom 16 with the my-location layer on;
		// onReceiveLocation later feeds that layer through setMyLocationData.
		mapView = (MapView) findViewById(R.id.location_map);
		// 初始化百度地图
		map = mapView.getMap();
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 开启定位图层
		map.setMyLocationEnabled(true);
		map.setOnMapClickListener(null);
		MapStatus mapStatus = new MapStatus.Builder().zoom(16).build();
		MapStatusUpdate update = MapStatusUpdateFactory
				.newMapStatus(mapStatus);
		map.setMapStatus(update);
		// Tapping the my-location dot sets point to the last fix and moves the single marker
		// there.
		map.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
			@Override
			public boolean onMyLocationClick() {
				MyLocationData locData = map.getLocationData();
				point = new LatLng(locData.latitude, locData.longitude);
				markPoint(point);
				return false;
			}
		});

		// The stored place comes from latitudeField and longtitudeField in value. If either key is
		// missing, the map keeps its default centre and no marker is drawn.
		try {
			point = new LatLng(value.getDouble("latitudeField"),
					value.getDouble("longtitudeField"));
			moveTo(point);
			markPoint(point);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// locationText and signErrorText are kept in fields so that onReceiveLocation can replace
		// the passed-in location and offset with live values.
		TextView signAddress = (TextView) findViewById(R.id.sign_address);
		locationText = (TextView) findViewById(R.id.location_address);
		TextView errorAddress = (TextView) findViewById(R.id.erroe_address);
		signErrorText = (TextView) findViewById(R.id.location_error);

		signAddress.setText(address);
		locationText.setText(location);
		errorAddress.setText(error);
		signErrorText.setText(signError);

		LinearLayout relocation = (LinearLayout) findViewById(R.id.reloaction);
		relocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startLocation();
			}
		});

		ImageView back = (ImageView) findViewById(R.id.sign_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView backString = (TextView) findViewById(R.id.sign_backtext);
		backString.setText(LanguagesHelper.INSTANCE.getOperationCancel());
		backString.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView relocationTextView = (TextView) findViewById(R.id.relocation_text_view);
		relocationTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceRelocation());
	}

	// 百度地图
	private MapView mapView;
	private BaiduMap map;
	private String error;
	private double latitude;
	private double longtitude;
	/**
	 * Last marked position, reassigned by initView and the my-location click; onReceiveLocation
	 * uses its own local instead.
	 */
	private LatLng point;
	private String address;
	private String location;
	private TextView locationText;
	private TextView signErrorText;
	private String signError;
	private JSONObject value;

	// 百度地图控件销毁
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any request still running from startLocation, as when the screen closes before a
		// fix arrives, before the map view is released.
		LocationUtil.stopLocation();
		mapView.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * Updates are requested before the permission check runs with request code 0; each tap on the
	 * relocation row calls this once.
	 */
	public void startLocation() {
		LocationUtil.startLocation(getApplicationContext(), this);

		PermissionHelper.INSTANCE.checkLocationPermission(this, 0);
	}

	public void markPoint(LatLng point) {
		// Clearing first leaves one marker on the map, so each call replaces the previous mark.
		map.clear();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.mipmap.icon_mark);
		MarkerOptions option = new MarkerOptions().position(point)
				.icon(bitmap);
		// 在地图上添加Marker，并显示
		map.addOverlay(option);
	}

	public void moveTo(LatLng point) {
		// Only the target is set on the new status, and the map animates to that point.
		MapStatus newMapStatus = new MapStatus.Builder().target(point).build();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(newMapStatus);
		map.animateMapStatus(mapStatusUpdate);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		LatLng point = new LatLng(location.getLatitude(),
				location.getLongitude());
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius()).direction(location.getDirection())
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		map.setMyLocationData(locData);
		moveTo(point);

		// Stopping after the first fix makes each relocation a single reading.
		LocationUtil.stopLocation();

		double result = Global.getDistance(location.getLatitude(),
				location.getLongitude(), this.latitude, this.longtitude);

		String distanceString;
		// Values above 1000 are printed as the raw double with km appended. Otherwise the value is
		// multiplied by 100000, rounded, and integer-divided by 100: for example 0.2534 gives
		// round(25340) = 25340, then 253, shown as 253m.
		if (result > 1000) {
			distanceString = result + "km";
		} else {
			long distance = Math.round(result * 100000) / 100;
			distanceString = distance + "m";
		}

		signErrorText.setText(distanceString);
		locationText.setText(location.getAddrStr());
	}
}
