/*
 * Shows a Baidu map in one of three modes, chosen from the launching intent: showing a single
 * given point, drawing a transport track from a JSON array of records, or letting the user pick a
 * location. In picking mode, map taps, "my location" taps and address searches all set the shared
 * point, and geocoder callbacks keep address in step with it. LocationUtil delivers location fixes
 * and geocode results back to this activity through the listener interfaces it implements. On
 * leaving picking mode without readOnly, the user is asked whether to save, and point plus address
 * go back to the caller as a JSON string.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.LocationUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zhangphil.iosdialog.widget.AlertDialog;

@ContentView(R.layout.activity_map)
public class MapActivity extends BaseActivity implements BDLocationListener, OnGetGeoCoderResultListener {

	@ViewInject(R.id.map_mapview)
	private MapView mapView;

	@ViewInject(R.id.map_searchbtn)
	private Button searchBtn;

	@ViewInject(R.id.map_locationbtn)
	private Button locationBtn;

	@ViewInject(R.id.map_searchtext)
	private EditText searchText;

	private BaiduMap map;
	/**
	 * The chosen location that beforeFinish returns; it stays null until a tap, a search, a "my
	 * location" tap or the intent coordinates set it, and a location fix alone never sets it.
	 */
	private LatLng point;
	/**
	 * True for picking mode, which enables tap handling, search and the save prompt on exit.
	 */
	private boolean locationmap;
	private boolean readOnly;
	/**
	 * Last resolved or supplied address text, sent back as "location" in the result.
	 */
	private String address;
	/**
	 * Track records parsed from the "data" extra; stays null when the extra is absent or is not
	 * valid JSON.
	 */
	private JSONArray locationArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readOnly = getIntent().getBooleanExtra("readOnly", false);
		locationmap = getIntent().getBooleanExtra("locationmap", false);
		
		String data = getIntent().getStringExtra("data");
		if(data!=null){
			getActionBar().setTitle("运输轨迹");
			locationBtn.setVisibility(View.GONE);
			// A parse failure leaves locationArray null, so the screen falls through to the
			// current-location branch further down while keeping the track title.
			try {
				locationArray = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			getActionBar().setTitle(getString(R.string.map));
		}

		map = mapView.getMap();

		map = mapView.getMap();
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);  
		map.setMyLocationEnabled(true);
		map.getUiSettings().setOverlookingGesturesEnabled(false);
		if (locationmap) {
			if (!readOnly) {
				// Both callbacks set point first, because markPoint(LatLng) clears the map and
				// starts a reverse geocode for whatever point is passed.
				map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
					public boolean onMapPoiClick(MapPoi result) {
						searchText.clearFocus();
						point = result.getPosition();
						markPoint(result.getPosition());
						return false;
					}

					public void onMapClick(LatLng tappedPoint) {
						searchText.clearFocus();
						point = tappedPoint;
						markPoint(point);
					}
				});
			} else {
				map.setOnMapClickListener(null);
			}

			// Marks the current location after clearing the map and starts a reverse geocode,
			// so address follows the new point.
			map.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
				public boolean onMyLocationClick() {
					MyLocationData locData = map.getLocationData();
					point = new LatLng(locData.latitude, locData.longitude);
					markPoint(point);
					return false;
				}
			});
		} else {
			searchText.setVisibility(View.GONE);
			searchBtn.setVisibility(View.GONE);
		}

		locationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLocation();
			}
		});
		if (!readOnly) {
			searchText.setEnabled(true);
		} else {
			searchText.setEnabled(false);
		}
		// This runs after the locationmap branch, so it also checks locationmap before the search
		// button is finally shown.
		if (!readOnly && locationmap) {
			searchBtn.setVisibility(View.VISIBLE);
		} else {
			searchBtn.setVisibility(View.GONE);
		}
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.clearFocus();
				searchAddress();
			}
		});
		
		map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers added by markPoint(LatLng) carry an empty bundle, so neither branch sets
                // text and the popup shows no text.
                Button button = new Button(getApplicationContext());  
                button.setBackgroundResource(R.drawable.popup);  
                Bundle bundle = marker.getExtraInfo();
				String location = bundle.getString("address");
				String time = bundle.getString("time");
				if(location!=null&&time!=null){
					button.setText(location + "\n" + time);
				}else if(location!=null){
					button.setText(location);
				}
                button.setTextColor(Color.BLACK);
                LatLng point = marker.getPosition();
                InfoWindow infoWindow = new InfoWindow(button, point, -65);
                map.showInfoWindow(infoWindow);
                return true;
            }
        });
		
		// 500 is the default for a missing extra; the point branch runs only when both extras are
		// present and differ from 500.
		double longtitude = getIntent().getDoubleExtra("longtitude", 500);
		double latitude = getIntent().getDoubleExtra("latitude", 500);
		if (latitude != 500 && longtitude != 500) {
			this.point = new LatLng(latitude, longtitude);
			moveTo(point);
			markPoint(this.point,null);
		} else if(locationArray!=null){
			ArrayList<LatLng> latLngsGo = new ArrayList<LatLng>();
			ArrayList<LatLng> latLngsBack = new ArrayList<LatLng>();
			// Each record needs longtitude, latitude, location, dateCreated and locusState; a
			// missing or unparsable field throws before markPoint, so only that record is skipped
			// and the loop goes on.
			for(int i=0;i<locationArray.length();i++){
				try {
					JSONObject jsonObject = locationArray.getJSONObject(i);
					String longtitudeText = jsonObject.getString("longtitude");
					String latitudeText = jsonObject.getString("latitude");
					String location = jsonObject.getString("location");
					String dateCreated = jsonObject.getString("dateCreated");
					Date createdDate = Global.UTCFORMAT.parse(dateCreated);
					String date = Global.DATEFORMAT.format(createdDate);
					int locusState = jsonObject.getInt("locusState");
					LatLng point = new LatLng(Double.parseDouble(latitudeText),Double.parseDouble(longtitudeText));
					markPoint(point, jsonObject);
					// states 5 and 6 belong to the return trip
					if(locusState != 5 && locusState != 6){
						latLngsGo.add(point);
					}else{
						latLngsBack.add(point);
					}
					// Only the last record moves the camera and opens its popup, so if that record
					// fails to parse, the map is not moved and no popup is shown.
					if(i==locationArray.length()-1){
						moveTo(point);
						Button button = new Button(getApplicationContext());  
		                button.setBackgroundResource(R.drawable.popup);  
		                button.setTextColor(Color.BLACK);
		                button.setText(location + "\n" + date);
		                InfoWindow infoWindow = new InfoWindow(button, point, -65);
		                map.showInfoWindow(infoWindow);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A line needs at least two points, so each direction is drawn separately once it has
			// two or more; for example, states 1, 2, 5, 6, 5 give a two-point outbound line and a
			// three-point return line.
			if(latLngsGo.size()>1){
				OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAA00FF00).points(latLngsGo);
				map.addOverlay(ooPolyline);
			}
			if(latLngsBack.size()>1){
				OverlayOptions ooPolyline = new PolylineOptions().width(10).color(0xAA4C97E3).points(latLngsBack);
				map.addOverlay(ooPolyline);
			}
		} else {
			startLocation();
		}
		// Runs after the branches above, so the intent address fills the field even if a reverse
		// geocode started earlier reports later and overwrites it.
		address = getIntent().getStringExtra("address");
		if (address == null)
			address = "";
		searchText.setText(address);

	}

	@Override
	protected void onPause() {
		// The map view is paused before the activity and resumed after it, the reverse order of
		// the two calls in onResume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Location updates are stopped before the map view is destroyed, so a late fix cannot
		// reach a destroyed map.
		LocationUtil.stopLocation();
		mapView.onDestroy();
		super.onDestroy();
	}

	public void startLocation() {
		LocationUtil.startLocation(getApplicationContext(), this);
	}
	
	/**
	 * Adds a marker without clearing the map, so track markers accumulate; a record's location and
	 * its dateCreated, formatted by DATEFORMAT, are stored in the bundle for the marker popup.
	 */
	public void markPoint(LatLng point,JSONObject jsonObject){
		// 定义Maker坐标点
		try {
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.mipmap.icon_mark);

			// 添加MarkerOption，用于在地图上添加Marker
			Bundle bundle = new Bundle();
			if(jsonObject!=null){
				String location = jsonObject.getString("location");
				String dateCreated = jsonObject.getString("dateCreated");
				Date createdDate = Global.UTCFORMAT.parse(dateCreated);
				String date = Global.DATEFORMAT.format(createdDate);
				bundle.putString("address", location);
				bundle.putString("time", date);
			}
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).visible(true).extraInfo(bundle);
			map.addOverlay(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces every overlay, including track lines, with a single marker and asks for the address
	 * of the point; the result comes back later in onGetReverseGeoCodeResult.
	 */
	public void markPoint(LatLng point) {
		// 定义Maker坐标点
		map.clear();
		LocationUtil.startReverseGeoCoder(point, this);
		try {
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.mipmap.icon_mark);

			// 添加MarkerOption，用于在地图上添加Marker
			Bundle bundle = new Bundle();
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).visible(true).extraInfo(bundle);
			// 在地图上添加该图层
			map.addOverlay(option);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(location.getDirection()).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		map.setMyLocationData(locData);
		moveTo(point);
		LocationUtil.stopLocation();
	}
	
	public void moveTo(LatLng point) {
		// point 经纬度
		MapStatus mMapStatus = new MapStatus.Builder().target(point).build();
		// 定义MapStatusUpdate，此对象用来描述地图的更新状态
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		// 改变地图状态
		map.animateMapStatus(mMapStatusUpdate);
		// Applied right after the animated move, so every call ends at zoom level 8 whatever the
		// earlier zoom was.
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(8));
	}

	private void searchAddress() {
		String str = searchText.getText().toString();
		// An empty field gives a toast instead of starting a geocoder request; text made only of
		// spaces still goes through.
		if ("".equals(str)) {
			Toast.makeText(this, "地址为空", Toast.LENGTH_SHORT).show();
		} else {
			LocationUtil.startGeoCoder(str, this);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "解析失败!", Toast.LENGTH_SHORT).show();
		} else {
			// The address comes from the geocode result, but searchText keeps what the user typed;
			// the marker is added without info, so its popup is blank.
			point = result.getLocation();
			address = result.getAddress();
			this.moveTo(point);
			map.clear();
			markPoint(this.point,null);
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "解析失败!", Toast.LENGTH_SHORT).show();
		} else {
			// Both address and the field are updated here, so the returned location matches the
			// text shown to the user.
			address = result.getAddress();
			searchText.setText(address);
		}
	}

	@Override
	public boolean haActionBar() {
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		// Outside picking mode, back behaves normally; inside it, the save prompt or a plain
		// finish runs instead.
		if(locationmap){
			beforeFinish();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(item.getItemId() == android.R.id.home&&locationmap){
			beforeFinish();
			result = true;
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void beforeFinish(){
		// Read-only pickers have nothing to save, so they close with no result set.
		if (readOnly) {
			finish();
		} else {
			new AlertDialog(MapActivity.this).builder().setMsg("是否保存位置？").setNegativeButton("否", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}).setPositiveButton("是", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing "yes" before any point was picked closes without setting a result.
					if (point == null) {
						finish();
						return;
					}
					Intent i = new Intent();
					JSONObject object = new JSONObject();
					try {
						// The keys latitude, longtitude and location mirror the extras this
						// activity reads on entry, and the whole object is passed as a string
						// under the "address" extra.
						object.put("latitude", point.latitude);
						object.put("longtitude", point.longitude);
						object.put("location", address);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					i.putExtra("address", object.toString());
					MapActivity.this.setResult(RESULT_OK, i);
					finish();
				}
			}).show();
		}
	}
}
