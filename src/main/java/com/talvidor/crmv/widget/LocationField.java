/*
 * A form field whose value is a JSONObject holding an address under the field's name and
 * coordinates under two configurable keys. The value is shown as text and as a marker on an
 * embedded Baidu map. It arrives by two paths: LocationUtil reports a device fix to
 * onReceiveLocation, or a caller passes a JSONObject to setValue. Both paths rebuild value and
 * then call moveTo and markPoint. A params flag picks LOCATION mode, where the icon requests a
 * fresh fix, or MAP mode, where it opens MapActivity for result code 27. In read-only mode, taps
 * on the icon, the row, the text or the map open MapActivity just for viewing.
 */
package com.talvidor.crmv.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.MapActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationField extends BaseField implements BDLocationListener {

    /**
     * Mode in which the icon, and for some views construction itself, requests a device location
     * fix.
     */
    public final static int LOCATION = 1;

    /**
     * Mode chosen when params has location set to false; the icon then opens MapActivity so the
     * user picks a point.
     */
    public final static int MAP = 2;

    // 位置字段的值，包含显示给用户看的地址和提交给服务器的longtitude和latitude
    private JSONObject value;

    /**
     * JSON key for the longitude in value; a setter can change it, but the Intent extras sent to
     * MapActivity always use the fixed keys latitude and longtitude.
     */
    private String longtitudeField = "longtitude";

    private String latitudeField = "latitude";

    private EditText valueField;

    /**
     * True from getLocation until onReceiveLocation runs, whether or not a fix arrived.
     */
    private boolean locationing;

    /**
     * Set when the location callback delivers null; nothing in this class clears it again.
     */
    private boolean shouldPermission;

    private ImageView loctionBtn;

    private MapView mapView;

    private BaiduMap map;

    private BDLocation location;

    private int locationType = LOCATION;

    public LocationField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationField(FormActivity activity, JSONObject json,
                         boolean isReadOnly) {
        super(activity, json, isReadOnly);

        // JsonUtil.fromJson runs with this object before init, so anything it sets is in place
        // when init reads params and wires the views.
        JsonUtil.fromJson(json, this);
        init();

    }

    @Override
    public int getRes() {
        return R.layout.widget_locationfield;
    }

    /**
     * Sets up a display-only map, wires three click paths and settles the mode from params; every
     * view it uses comes from findViewById on the layout named by getRes.
     */
    private void init() {
        try {
            mapView = (MapView) findViewById(R.id.locationfield_map);
            map = mapView.getMap();

            // 缩放比例
            MapStatus mMapStatus = new MapStatus.Builder().zoom(16).build();

            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
                    .newMapStatus(mMapStatus);
            // 改变地图状态

            map.setMapStatus(mMapStatusUpdate);
            // Gestures are off so the map cannot be panned or zoomed by hand; taps go to the map
            // click listener set below instead.
            map.getUiSettings().setAllGesturesEnabled(false);

            mapView.showZoomControls(false);
            mapView.showScaleControl(false);

            // 普通视图
            map.setMapType(BaiduMap.MAP_TYPE_NORMAL);

            activity.maps.add(mapView);

        } catch (Exception e) {
            e.printStackTrace();
        }

        valueField = (EditText) findViewById(R.id.field_value);
        loctionBtn = (ImageView) findViewById(R.id.locationfield_icon);
        loctionBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Editable LOCATION mode: a tap starts a new fix and the text shows the
                // placeholder until onReceiveLocation replaces it.
                if (!isReadOnly() && locationType == LOCATION) {
                    getLocation();
                } else if (!isReadOnly() && locationType == MAP) {
                    // In MAP mode the picker opens whether or not value exists yet.
                    {
                        Intent i = new Intent(getContext(),
                                MapActivity.class);
                        i.putExtra("readOnly", readOnly);
                        i.putExtra("locationmap", true);
                        if (value != null) {
                            // Extras are added in order, so if latitude is present but longitude
                            // is missing, only latitude is sent and the address is skipped; a null
                            // value sends no coordinates at all.
                            try {
                                i.putExtra("latitude", value
                                        .getDouble(getLatitudeField()));
                                i.putExtra("longtitude", value
                                        .getDouble(getLongtitudeField()));
                                i.putExtra("address", value.getString(getName()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Records on the activity which field started the request before launching
                        // it for code 27.
                        activity.toSetField = LocationField.this;
                        activity.startActivityForResult(i, 27);
                    }

                } else if (isReadOnly()) {
                    Intent i = new Intent(getContext(),
                            MapActivity.class);
                    i.putExtra("readOnly", true);
                    if (value != null) {
                        try {
                            i.putExtra("latitude", value
                                    .getDouble(getLatitudeField()));
                            i.putExtra("longtitude", value
                                    .getDouble(getLongtitudeField()));
                            i.putExtra("address", value.getString(getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Started without a result request, so nothing comes back to set the value.
                    activity.startActivity(i);
                }
            }
        });
        // Shared by the row and the text view; it acts only in read-only mode, so in edit mode
        // taps there do nothing.
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReadOnly()) {
                    Intent i = new Intent(getContext(),
                            MapActivity.class);
                    i.putExtra("readOnly", true);
                    if (value != null) {
                        try {
                            i.putExtra("latitude", value
                                    .getDouble(getLatitudeField()));
                            i.putExtra("longtitude", value
                                    .getDouble(getLongtitudeField()));
                            i.putExtra("address", value.getString(getName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivity(i);
                }
            }
        };
        this.setOnClickListener(listener);
        valueField.setOnClickListener(listener);
        map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            // callOnClick needs API level 15; it runs the listener above, so a map tap opens the
            // viewer only when read-only.
            @TargetApi(value = 15)
            @Override
            public void onMapClick(LatLng latLng) {
                valueField.callOnClick();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves POI taps unhandled here.
                return false;
            }
        });

        // Only an explicit false for location switches to MAP; a missing key or true keeps
        // LOCATION, and a value getBoolean cannot read throws, is logged, and also keeps LOCATION.
        try {
            if (getParams().has("location")) {
                if (!getParams().getBoolean("location")) {
                    locationType = MAP;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fix starts automatically only for an editable field in LOCATION mode whose activity
        // view id ends with neither MView nor MEdit; the mode is settled just above, so this check
        // must stay after it.
        if (!isReadOnly() && !activity.getViewId().endsWith("MView")
                && !activity.getViewId().endsWith("MEdit")
                && locationType == LOCATION) {
            getLocation();
        }
    }

    /**
     * Starts an asynchronous fix with this object as listener; the result arrives in
     * onReceiveLocation.
     */
    public void getLocation() {
        valueField.setText(getContext()
                .getString(R.string.gettinglocation));
        locationing = true;
        LocationUtil.startLocation(getContext(), this);
    }

    @Override
    public void reset() {
        // Clears value and text only; the map keeps its current centre and marker.
        value = null;
        getValueField().setText("");
    }

    public EditText getValueField() {
        return valueField;
    }

    public void setValueField(EditText valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean isSubmit) {
        return value;
    }

    @Override
    public void setValue(Object v) {
        // Example with name addr: {addr: Main St, longtitude: 1.5, latitude: 2.5} becomes a fresh
        // value with those three keys, the text shows Main St, and the map centres on and marks
        // latitude 2.5, longitude 1.5.
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            // value is replaced before the name check, so input without the name key leaves value
            // as an empty object while the text keeps its old content.
            value = new JSONObject();
            try {
                if (json.has(getName())) {
                    value.put(getName(), json.getString(getName()));
                    if (json.has(longtitudeField)) {
                        // Longitude is copied only when ValueUtil.isEmpty does not report it
                        // empty; if either coordinate is left out, moveTo and markPoint hit a
                        // JSONException, the map is cleared and no marker is added.
                        if (!ValueUtil.isEmpty(json.get(longtitudeField))) {
                            value.put(longtitudeField, json.getDouble(longtitudeField));
                        }
                    }
                    if (json.has(latitudeField)) {
                        if (json.get(latitudeField) != null) {
                            value.put(latitudeField, json.getDouble(latitudeField));
                        }
                    }
                    getValueField().setText(json.get(getName()).toString());
                    moveTo();
                    markPoint();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any input that is not a JSONObject, null included, clears only the text; value keeps
            // what it held.
            getValueField().setText("");
        }
    }

    @Override
    public int getValueType() {
        return 5;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Stores the flag only and changes no view state.
        this.readOnly = readOnly;
    }

    @Override
    public boolean validate() {
        boolean result = true;
        if (isRequired()) {
            if (ValueUtil.isEmpty(valueField.getText().toString())) {
                Global.showMessage(getLabel()
                        + getContext().getString(R.string.donotbeempty));
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Cleared before the null check so a failed request also ends the locating state.
        locationing = false;
        // A null fix only sets shouldPermission; value, map and the placeholder text stay as they
        // were.
        if (location != null) {
            String address = location.getAddrStr();
            valueField.setText(address);

            // A fresh object replaces any earlier value, including one set through setValue.
            value = new JSONObject();
            this.location = location;
            try {

                value.put(getName(), address);
                value.put(longtitudeField, location.getLongitude());
                value.put(latitudeField, location.getLatitude());

                moveTo();
                markPoint();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // 需要引导用户打开gps
            shouldPermission = true;
        }

    }

    /**
     * Animates the map centre to the stored coordinates; with a null value or a missing coordinate
     * it does nothing beyond logging.
     */
    private void moveTo() {
        if (value != null) {
            try {
                LatLng point = new LatLng(
                        value.getDouble(getLatitudeField()),
                        value.getDouble(getLongtitudeField()));
                MapStatus mMapStatus = new MapStatus.Builder().target(point)
                        .build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
                        .newMapStatus(mMapStatus);
                // 改变地图状态
                map.animateMapStatus(mMapStatusUpdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears every overlay first, so at most one marker is shown; with no value or missing
     * coordinates the map ends up empty.
     */
    public void markPoint() {
        map.clear();
        if (value != null) {
            try {
                LatLng point = new LatLng(
                        value.getDouble(getLatitudeField()),
                        value.getDouble(getLongtitudeField()));

                BitmapDescriptor bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.icon_mark);
                OverlayOptions option = new MarkerOptions().position(point)
                        .icon(bitmap);
                map.addOverlay(option);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getLongtitudeField() {
        return longtitudeField;
    }

    /**
     * Changing the key does not rename keys already in value, so later coordinate reads look under
     * the new name.
     */
    public void setLongtitudeField(String longtitudeField) {
        this.longtitudeField = longtitudeField;
    }

    public String getLatitudeField() {
        return latitudeField;
    }

    public void setLatitudeField(String latitudeField) {
        this.latitudeField = latitudeField;
    }

    public boolean isLocationing() {
        return locationing;
    }

    /**
     * Stops location through LocationUtil without touching locationing or the text.
     */
    public void stopLocation() {
        LocationUtil.stopLocation();
    }

    public boolean getPermission() {
        return shouldPermission;
    }

}
