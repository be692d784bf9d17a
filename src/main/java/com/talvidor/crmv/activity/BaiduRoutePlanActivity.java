package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.talvidor.crmv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route plan of one day's schedules ("wait_plan", the schedule records in order): each stop listed
 * (time, subject, place), and the stops that carry latitude/longtitude marked on the map and joined in order.
 */
public class BaiduRoutePlanActivity extends BaseActivity {
    private MapView mapView;

    @Override
    public boolean haActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_route_plan);
        if (getActionBar() != null)
            getActionBar().setTitle("路线规划");
        mapView = (MapView) findViewById(R.id.route_map_view);
        BaiduMap map = mapView.getMap();
        List<String> stops = new ArrayList<>();
        List<LatLng> points = new ArrayList<>();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        try {
            JSONArray plan = new JSONArray(getIntent().getStringExtra("wait_plan"));
            for (int i = 0; i < plan.length(); i++) {
                JSONObject item = plan.getJSONObject(i);
                stops.add((i + 1) + ". " + item.optString("planStartDate") + " " + item.optString("subject") + "\n" + item.optString("location"));
                double lat = item.optDouble("latitude");
                double lng = item.optDouble("longtitude");
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    LatLng point = new LatLng(lat, lng);
                    points.add(point);
                    bounds.include(point);
                    map.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_mark)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (points.size() > 1)
            map.addOverlay(new PolylineOptions().width(8).color(0xAAFF0000).points(points));
        if (!points.isEmpty())
            map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
        ((ListView) findViewById(R.id.route_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stops));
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
