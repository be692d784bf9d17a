/*
 * Shows today's attendance screen and records clock-in and clock-out events for a morning period
 * and an afternoon period. onCreate binds the views, paints each of the four slots from a locally
 * stored record, then requests a location fix so the current address and the distance to the
 * configured sign point are known. A slot button calls sign, which checks that a clock-out has a
 * matching clock-in from today, fills params, sets toSubmit and requests a new fix. The location
 * callback (the one in startLocationNew, or onReceiveLocation for the Baidu listener path) applies
 * the distance limit and calls doSign. doSign posts params to the server and, on success, marks
 * the slot done and saves the updated record locally, which initData reads the next time the
 * screen opens.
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
import com.baidu.location.Poi;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DateHelper;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LocationHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.PermissionHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself a Baidu BDLocationListener, so startLocation can register it and fixes on
 * that path arrive in onReceiveLocation.
 */
public class AttendenceActivity extends BaseActivity implements BDLocationListener {
    /**
     * Coordinates of the latest fix that had a non-empty address, stored under longtitudeField and
     * latitudeField. It stays null until such a fix arrives, and the value extra is only sent to
     * SignAndQuitActivity once it is set.
     */
    private JSONObject value;
    /**
     * Allowed distance read as a string from the attendance model and sent as the error extra; the
     * range checks read the same key again as an int.
     */
    private String maxDistance;
    /**
     * Configured sign location text from the model, sent to SignAndQuitActivity as the address
     * extra.
     */
    private String signLocation;
    /**
     * Address of the latest fix, sent as the location extra; it stays null until a fix with an
     * address has been handled.
     */
    private String addrStr;
    /**
     * Distance from the latest fix to the configured point, in metres with an m suffix (for
     * example 350.0m); sent as the signError extra.
     */
    private String distanceLocation;
    private BDLocation location;
    /**
     * Configured sign coordinates from the model, passed on to SignAndQuitActivity. The distance
     * checks read the model directly rather than these fields.
     */
    private double latitude;
    private double longtitude;
    /**
     * Set by sign so that the next location callback submits. While it is false, callbacks only
     * refresh the address and distance. This class never sets it back to false.
     */
    private boolean toSubmit = false;
    /**
     * Request fields built by sign (type, period and device id) and completed with place data by a
     * location callback before doSign posts them. doSign reads signType and signPeriod again to
     * pick the URL and the slot to update.
     */
    private JSONObject params;
    /**
     * Local record of clock times in milliseconds under signOnAm, signOffAm, signOnPm and
     * signOffPm. It is null when nothing is stored and is created on the first successful sign.
     */
    private JSONObject attendanceData;
    private Timer locationTimer;
    /**
     * Created on the first startLocationNew call and reused for later requests.
     */
    private LocationHelper locationHelper;

    /**
     * Account attendance settings: slot times, timeMode, target point and distance rules. An
     * object with no keys leaves the slot times unset and makes the location button refuse to
     * open.
     */
    private JSONObject attendanceModel;
    /**
     * Slot rows. With timeMode 1 only the first pair is visible.
     */
    private RelativeLayout attendenceFirstOff;
    private RelativeLayout attendenceFirstOn;
    private RelativeLayout attendenceSecondOff;
    private RelativeLayout attendenceSecondOn;

    /**
     * Each slot has a clickable label, a status icon and a time text. The label and the time text
     * are shown alternately, depending on whether the slot is done today.
     */
    private TextView attendanceAmSignon;
    private ImageView attendanceAmSignonIcon;
    private TextView attendanceAmSignonTime;
    private TextView attendanceAmSignoff;
    private ImageView attendanceAmSignoffIcon;
    private TextView attendanceAmSignoffTime;
    private TextView attendancePmSignon;
    private ImageView attendancePmSignonIcon;
    private TextView attendancePmSignonTime;
    private TextView attendancePmSignoff;
    private ImageView attendancePmSignoffIcon;
    private TextView attendancePmSignoffTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendence);

        // initListener must run before initData, because it looks up the slot views that initData
        // updates. The final location request runs with toSubmit false, so it only fills in the
        // address, distance and value used by the location button.
        initViews();
        initListener();
        initData();

        startLocationNew();
    }


    /**
     * Fills the header with today's date and weekday, reads the attendance settings into fields
     * and sets slot visibility and times.
     */
    private void initViews() {
        LinearLayout attendence = (LinearLayout) findViewById(R.id.attendence);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, the root layout gets 19dp of top padding, converted to pixels
            // by Global.dip2px.
            attendence.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);
        }
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        TextView attendenceWeek = (TextView) findViewById(R.id.attendence_week);
        TextView attendanceDate = (TextView) findViewById(R.id.attendence_date);
        TextView attendenceTowordMorningTime = (TextView) findViewById(R.id.attendence_towork_morning_time);
        TextView attendenceOffwordTimeMorningTime = (TextView) findViewById(R.id.attendence_offwork_morning_time);
        TextView attendenceOffwordTimeAfternoonTime = (TextView) findViewById(R.id.attendence_offwork_afternoon_time);
        TextView attendenceTowordAfternoonTime = (TextView) findViewById(R.id.attendence_towork_afternoon_time);

        attendenceSecondOn = (RelativeLayout) findViewById(R.id.attendance_second_on);
        attendenceSecondOff = (RelativeLayout) findViewById(R.id.attendance_second_off);
        attendenceFirstOn = (RelativeLayout) findViewById(R.id.attendance_first_on);
        attendenceFirstOff = (RelativeLayout) findViewById(R.id.attendance_first_off);
        long date = System.currentTimeMillis();
        Date now = new Date(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat formatWeek = new SimpleDateFormat("EEEE");
        String week = formatWeek.format(now);
        String s = format.format(now);

        int yearToday = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added; for example, March comes back as 2 and is
        // shown as 3.
        int monthToday = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int dayToday = Calendar.getInstance().get(Calendar.DATE);
        attendanceDate.setText(LanguagesHelper.INSTANCE.uiAttendanceCurrentDate(yearToday + "", monthToday + "", dayToday + ""));
        attendenceWeek.setText(DateHelper.INSTANCE.dateWeekText(now));

        try {
            attendanceModel = LoginHelper.INSTANCE.getAccountModel().getAttendanceModel();

            // Only a non-empty model is read. getString, getInt and getDouble throw if a key is
            // missing, and the catch then leaves later fields, row visibility and slot times as
            // they were. For example, a missing endTime2 also leaves maxDistance and the
            // coordinates unread.
            if (attendanceModel.keys().hasNext()) {

                String startTime1 = attendanceModel.getString("startTime1");

                String endTime1 = attendanceModel.getString("endTime1");

                String startTime2 = attendanceModel.getString("startTime2");

                String endTime2 = attendanceModel.getString("endTime2");

                int timeModel = attendanceModel.getInt("timeMode");

                maxDistance = attendanceModel.getString("maxDistance");
                signLocation = attendanceModel.getString("location");
                latitude = attendanceModel.getDouble("latitude");
                longtitude = attendanceModel.getDouble("longtitude");

                // timeMode 1 hides the second on/off pair; any other value shows all four rows.
                if (timeModel == 1) {
                    attendenceSecondOn.setVisibility(View.GONE);
                    attendenceSecondOff.setVisibility(View.GONE);

                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);

                } else {
                    attendenceFirstOn.setVisibility(View.VISIBLE);
                    attendenceFirstOff.setVisibility(View.VISIBLE);
                    attendenceSecondOn.setVisibility(View.VISIBLE);
                    attendenceSecondOff.setVisibility(View.VISIBLE);
                }

                attendenceTowordMorningTime.setText(startTime1);
                attendenceOffwordTimeMorningTime.setText(endTime1);
                attendenceTowordAfternoonTime.setText(startTime2);
                attendenceOffwordTimeAfternoonTime.setText(endTime2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView towardMorningTextView = (TextView) findViewById(R.id.attendence_towork_morning_tv);
        towardMorningTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoToWork());
        TextView offwardMorningTextView = (TextView) findViewById(R.id.attendence_offwork_morning_tv);
        offwardMorningTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoOffWork());
        TextView towardAfternoonTextView = (TextView) findViewById(R.id.attendence_towork_afternoon_tv);
        towardAfternoonTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoToWork());
        TextView offwardAfternoonTextView = (TextView) findViewById(R.id.attendence_offwork_afternoon_tv);
        offwardAfternoonTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceGoOffWork());
    }

    /**
     * Sets localized labels and click handlers, and binds the four slot views that initData and
     * doSign update later.
     */
    private void initListener() {
        TextView history = (TextView) findViewById(R.id.attendence_barhistory);
        history.setText(LanguagesHelper.INSTANCE.getOperationHistory());
        history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The history link opens the generic list screen for the attendance_data module
                // with the attendanceDataMlist view.
                Intent intent = new Intent(AttendenceActivity.this, ListActivity2.class);
                intent.putExtra("MODULE_ID", "attendance_data");
                intent.putExtra("VIEW_ID", "attendanceDataMlist");
                startActivity(intent);
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.outside_back);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView goBack = (TextView) findViewById(R.id.outside_backtext);
        goBack.setText(LanguagesHelper.INSTANCE.getOperationBack());
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(LanguagesHelper.INSTANCE.getUiAttendanceTitle());
        ImageView locationButton = (ImageView) findViewById(R.id.location_click);
        locationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refuses to open the sign screen when the settings have no keys, showing a fixed
                // message instead.
                if (!attendanceModel.keys().hasNext()) {

                    Global.showMessage("未获取到打卡数据");
                    return;
                }
                Intent intent = new Intent(AttendenceActivity.this, SignAndQuitActivity.class);
                intent.putExtra("address", signLocation);
                intent.putExtra("location", addrStr);
                intent.putExtra("error", maxDistance);
                intent.putExtra("signError", distanceLocation);
                // value exists only after a fix with a non-empty address, so before that the extra
                // is left out.
                if (value != null) {
                    intent.putExtra("value", value.toString());
                }

                intent.putExtra("latitude", latitude);
                intent.putExtra("lontitude", longtitude);
                startActivity(intent);
            }
        });

        // Each slot button maps to sign(isAM, isOn): morning clock-in is (true, true), morning
        // clock-out (true, false), afternoon clock-in (false, true) and afternoon clock-out
        // (false, false).
        attendanceAmSignon = (TextView) findViewById(R.id.attendence_towork_morning);
        attendanceAmSignon.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendanceAmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_morning_iv);
        attendanceAmSignonTime = (TextView) findViewById(R.id.attendence_towork_morning_ok);
        attendanceAmSignon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sign(true, true);
            }
        });

        attendanceAmSignoff = (TextView) findViewById(R.id.attendence_offwork_morning);
        attendanceAmSignoff.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendanceAmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_morning_iv);
        attendanceAmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_morning_ok);
        attendanceAmSignoff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sign(true, false);
            }
        });

        attendancePmSignon = (TextView) findViewById(R.id.attendence_towork_afternoon);
        attendancePmSignon.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendancePmSignonIcon = (ImageView) findViewById(R.id.attendence_towork_afternoon_iv);
        attendancePmSignonTime = (TextView) findViewById(R.id.attendence_towork_afternoon_ok);
        attendancePmSignon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sign(false, true);
            }
        });

        attendancePmSignoff = (TextView) findViewById(R.id.attendence_offwork_afternoon);
        attendancePmSignoff.setText(LanguagesHelper.INSTANCE.getUiAttendanceClockIn());
        attendancePmSignoffIcon = (ImageView) findViewById(R.id.attendence_offwork_afternoon_iv);
        attendancePmSignoffTime = (TextView) findViewById(R.id.attendence_offwork_afternoon_ok);
        attendancePmSignoff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sign(false, false);
            }
        });
    }

    /**
     * Paints each of the four slots from the record kept in shared preferences, so clock-ins from
     * earlier visits today show as done.
     */
    private void initData() {
        try {

            attendanceData = SharedPreferencesHelper.INSTANCE.getLocalAttendanceInfo(this);

            // Builds today's cutoff by formatting the current time as a day string and parsing it
            // back with a zero time appended. Timestamps from earlier days then fall below it in
            // the comparisons below.
            String todayStr = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            Date today = Global.DATEFORMAT.parse(todayStr + " 00:00:00");
            // With no stored record, all four slots show their button and a not-clocked icon.
            if (attendanceData == null) {
                attendanceAmSignonTime.setVisibility(View.GONE);
                attendanceAmSignon.setVisibility(View.VISIBLE);
                attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                attendanceAmSignoffTime.setVisibility(View.GONE);
                attendanceAmSignoff.setVisibility(View.VISIBLE);
                attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);

                attendancePmSignonTime.setVisibility(View.GONE);
                attendancePmSignon.setVisibility(View.VISIBLE);
                attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                attendancePmSignoffTime.setVisibility(View.GONE);
                attendancePmSignoff.setVisibility(View.VISIBLE);
                attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);

            } else {
                // A slot counts as done only if its stored timestamp is strictly after today's
                // cutoff. For example, a signOnAm from yesterday is below the cutoff, so the
                // button appears again. A done slot shows its stored time formatted with
                // DATEFORMATINDAY.
                if (attendanceData.has("signOnAm") && attendanceData.getLong("signOnAm") > today.getTime()) {
                    attendanceAmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOnAm")))));
                    attendanceAmSignonTime.setVisibility(View.VISIBLE);
                    attendanceAmSignon.setVisibility(View.GONE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendanceAmSignonTime.setVisibility(View.GONE);
                    attendanceAmSignon.setVisibility(View.VISIBLE);
                    attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffAm") && attendanceData.getLong("signOffAm") > today.getTime()) {
                    attendanceAmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOffAm")))));
                    attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                    attendanceAmSignoff.setVisibility(View.GONE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendanceAmSignoffTime.setVisibility(View.GONE);
                    attendanceAmSignoff.setVisibility(View.VISIBLE);
                    attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
                if (attendanceData.has("signOnPm") && attendanceData.getLong("signOnPm") > today.getTime()) {
                    attendancePmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOnPm")))));
                    attendancePmSignonTime.setVisibility(View.VISIBLE);
                    attendancePmSignon.setVisibility(View.GONE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                } else {
                    attendancePmSignonTime.setVisibility(View.GONE);
                    attendancePmSignon.setVisibility(View.VISIBLE);
                    attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_noclock);
                }
                if (attendanceData.has("signOffPm") && attendanceData.getLong("signOffPm") > today.getTime()) {
                    attendancePmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(new Date(attendanceData.getLong("signOffPm")))));
                    attendancePmSignoffTime.setVisibility(View.VISIBLE);
                    attendancePmSignoff.setVisibility(View.GONE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                } else {
                    attendancePmSignoffTime.setVisibility(View.GONE);
                    attendancePmSignoff.setVisibility(View.VISIBLE);
                    attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_noclock);
                }
            }
        } catch (Exception e) {
            // This catch handles both a parse failure of the cutoff and JSON errors. A failure
            // partway through leaves the later slots in their layout state.
            e.printStackTrace();
        }
    }

    /**
     * Checks the clock-in/clock-out order, prepares params and starts a location request. The
     * actual submission happens later in the location callback, not here.
     */
    private void sign(boolean isAM, boolean isOn) {
        try {
            String todayStr = Global.DATEFORMATDAY.format(new Date(System.currentTimeMillis()));
            // Same midnight cutoff as in initData, used so that only clock-ins from today count.
            Date today = Global.DATEFORMAT.parse(todayStr + " 00:00:00");
            // If the model has no timeMode, none of the order checks below apply and any button
            // may submit.
            if (attendanceModel.has("timeMode")) {
                if (attendanceModel.getInt("timeMode") == 1) {
                    // In mode 1, either clock-out button needs a morning clock-in from today. The
                    // afternoon clock-in is never consulted in this mode.
                    if (!isOn) {
                        if (
                                (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData.getLong("signOnAm") < today.getTime())) {
                            Global.showMessage(getString(R.string.attendance_withoutsignon));
                            return;
                        }
                    }
                } else if (attendanceModel.getInt("timeMode") == 2) {
                    // In mode 2, each period's clock-out needs a clock-in of the same period from
                    // today. Clock-ins themselves are never blocked in any mode.
                    if (isAM && !isOn) {
                        if (
                                (attendanceData == null || !attendanceData.has("signOnAm") || attendanceData.getLong("signOnAm") < today.getTime())) {
                            Global.showMessage(getString(R.string.attendance_withoutsignon));
                            return;
                        }
                    }
                    if (!isAM && !isOn) {
                        if (
                                (attendanceData == null || !attendanceData.has("signOnPm") || attendanceData.getLong("signOnPm") < today.getTime())) {
                            Global.showMessage(getString(R.string.attendance_withoutsignon));
                            return;
                        }
                    }
                }
            }
            params = new JSONObject();
            // signType 1 is clock-in and 2 is clock-out; signPeriod 1 is morning and 2 is
            // afternoon. For example, afternoon clock-out gives signType 2 and signPeriod 2.
            params.put("signType", isOn ? 1 : 2);
            params.put("signPeriod", isAM ? 1 : 2);
            if (isOn) {
                // The device identifier is sent under signEqu for a clock-in and under signOutEqu
                // for a clock-out.
                params.put("signEqu", DeviceHelper.INSTANCE.getUniqueIndication(getContentResolver()));
            } else {
                params.put("signOutEqu", DeviceHelper.INSTANCE.getUniqueIndication(getContentResolver()));
            }
            // toSubmit must be set before the request starts, so that the callback submits instead
            // of only refreshing the distance.
            toSubmit = true;
            startLocationNew();
        } catch (Exception e1) {
            // Any failure here, including a null model or a parse error, is only logged. No
            // message is shown and nothing is submitted.
            e1.printStackTrace();
        }

    }

    /**
     * Requests one fix through LocationHelper. The callback stores the address and distance and,
     * when a sign is pending and the distance rules allow it, completes params and calls doSign.
     */
    public void startLocationNew() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this);
        }
        // A progress dialog is shown for every request, and the callback dismisses it before doing
        // anything else.
        progressDialog = Global.showProgress(this);
        locationHelper.startLocation(new Function1<JSONObject, Unit>() {
            @Override
            public Unit invoke(JSONObject json) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null result means no position was obtained. A pending sign is not submitted,
                // and toSubmit stays set for the next fix.
                if (json == null) {
                    Global.showMessage("无法获取当前位置");
                } else {
                    try {
                        // getString throws if the result has no location, which ends in the catch
                        // below.
                        addrStr = json.getString("location");
                        // The getDistance result is multiplied by 1000 and labelled in metres. For
                        // example, 0.35 becomes 350.0 and is shown as "350.0m". If the model lacks
                        // latitude or longtitude, this throws and the catch below ends the
                        // callback with no distance stored, reporting a failure if a sign was requested.
                        double distanceTmp = Global.getDistance(json.getDouble("latitude"), json.getDouble("longtitude"), attendanceModel.getDouble("latitude")
                                , attendanceModel.getDouble("longtitude")) * 1000;
                        distanceLocation = distanceTmp + "m";
                        // value is replaced only for a non-empty address; otherwise the previous
                        // coordinates are kept.
                        if (!ValueUtil.isEmpty(addrStr)) {
                            value = new JSONObject();
                            value.put("longtitudeField", (json.getDouble("longtitude")));
                            value.put("latitudeField", (json.getDouble("latitude")));
                        }
                        // The range check runs even when nothing is pending, so the startup
                        // request can already show the out-of-range message. For example, with
                        // maxDistance 300 a distance of 350.0 shows the message unless
                        // ifMaxDistSign is true, while 250.0 lets a pending sign proceed. A
                        // missing ifMaxDistSign or maxDistance key throws into the catch.
                        if (!attendanceModel.getBoolean("ifMaxDistSign") && distanceTmp > attendanceModel.getInt("maxDistance")) {
                            Global.showMessage(LanguagesHelper.INSTANCE.getUiWorkAttendanceNotAttendanceRange());
                        } else if (toSubmit) {
                            // Clock-in and clock-out store place and coordinates under separate
                            // field names, but both use signOffsetDist for the distance.
                            if (1 == params.getInt("signType")) {
                                params.put("signLocation", json.getString("location"));
                                params.put("signLongtitude", json.getDouble("longtitude"));
                                params.put("signLatitude", json.getDouble("latitude"));
                                params.put("signOffsetDist", distanceTmp);
                            } else {
                                params.put("signOutLocation", json.getString("location"));
                                params.put("signOutLongtitude", json.getDouble("longtitude"));
                                params.put("signOutLatitude", json.getDouble("latitude"));
                                params.put("signOffsetDist", distanceTmp);
                            }
                            // The dialog is already dismissed at this point, so no progress is
                            // shown while the post is running.
                            doSign();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (toSubmit) {
                            Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                        }
                    }
                }
                // Returning null satisfies the Kotlin Unit return type from Java.
                return null;
            }
        });
    }

    /**
     * Starts location through LocationUtil, with this activity as the listener, so fixes arrive in
     * onReceiveLocation. The permission check with request code 0 runs after the start call.
     */
    public void startLocation() {

        LocationUtil.startLocation(this, this);
        PermissionHelper.INSTANCE.checkLocationPermission(this, 0);
    }

    /**
     * Handles a Baidu fix. It follows the same steps as the startLocationNew callback, but checks
     * toSubmit before the range. A fix with no pending sign therefore only refreshes
     * distanceLocation and never shows the range message.
     */
    @Override

    public void onReceiveLocation(BDLocation location) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.location = location;

        StringBuffer sb = new StringBuffer(256);

        sb.append("time : ");

        sb.append(location.getTime());

        sb.append("\nerror code : ");

        sb.append(location.getLocType());

        sb.append("\nlatitude : ");

        sb.append(location.getLatitude());

        sb.append("\nlontitude : ");

        sb.append(location.getLongitude());

        sb.append("\nradius : ");

        sb.append(location.getRadius());

        if (location.getLocType() == BDLocation.TypeGpsLocation) {

            sb.append("\nspeed : ");

            sb.append(location.getSpeed());

            sb.append("\nsatellite : ");

            sb.append(location.getSatelliteNumber());

            sb.append("\nheight : ");

            sb.append(location.getAltitude());

            sb.append("\ndirection : ");

            sb.append(location.getDirection());

            sb.append("\naddr : ");

            sb.append(location.getAddrStr());

            sb.append("\ndescribe : ");

            sb.append("gps定位成功");

        } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {

            sb.append("\naddr : ");

            sb.append(location.getAddrStr());

            //运营商信息

            sb.append("\noperationers : ");

            sb.append(location.getOperators());

            sb.append("\ndescribe : ");

            sb.append("网络定位成功");

        } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {

            sb.append("\ndescribe : ");

            sb.append("离线定位成功，离线定位结果也是有效的");

        } else if (location.getLocType() == 167) {

            sb.append("\ndescribe : ");

            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");

        } else if (location.getLocType() == 63) {

            sb.append("\ndescribe : ");

            sb.append("网络不同导致定位失败，请检查网络是否通畅");

        } else if (location.getLocType() == 62) {

            sb.append("\ndescribe : ");

            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");

        }

        sb.append("\nlocationdescribe : ");

        sb.append(location.getLocationDescribe());//位置语义化信息

        List<Poi> list = location.getPoiList();// POI数据

        if (list != null) {

            sb.append("\npoilist size = : ");

            sb.append(list.size());

            for (Poi p : list) {

                sb.append("\npoi= : ");

                sb.append(p.getId() + " " + p.getName() + " " + p.getRank());

            }

        }

        // Address and value are only updated for a non-empty address. A JSON failure while filling
        // value dismisses the dialog and carries on with the steps below.
        if (!ValueUtil.isEmpty(location.getAddrStr())) {
            addrStr = location.getAddrStr();
            value = new JSONObject();
            try {
                value.put("longtitudeField", (location.getLongitude()));
                value.put("latitudeField", (location.getLatitude()));
            } catch (JSONException e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        }

        try {
            // A null settings object is reported as a failure here, before the model lookups that
            // would otherwise fail.
            if (attendanceModel == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                return;
            }
            // Same conversion to metres as in startLocationNew. A missing coordinate key throws
            // into the catch, which only logs.
            double distanceTmp = Global.getDistance(location.getLatitude(), location.getLongitude(), attendanceModel.getDouble("latitude")
                    , attendanceModel.getDouble("longtitude")) * 1000;

            // With no pending sign, only the distance text is refreshed and nothing is shown.
            if (!toSubmit) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                distanceLocation = distanceTmp + "m";

            } else if (!attendanceModel.getBoolean("ifMaxDistSign") && distanceTmp > attendanceModel.getInt("maxDistance")) {
                // Reached only with a pending sign. If ifMaxDistSign is false and the distance
                // exceeds maxDistance, the sign is refused with the range message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Global.showMessage(LanguagesHelper.INSTANCE.getUiWorkAttendanceNotAttendanceRange());

            } else {
                // Place fields are chosen by signType, in the same way as in startLocationNew,
                // using the Baidu address and coordinates.
                if (params.getInt("signType") == 1) {
                    params.put("signLocation", location.getAddrStr());
                    params.put("signLongtitude", location.getLongitude());
                    params.put("signLatitude", location.getLatitude());
                    params.put("signOffsetDist", distanceTmp);
                } else {
                    params.put("signOutLocation", location.getAddrStr());
                    params.put("signOutLongtitude", location.getLongitude());
                    params.put("signOutLatitude", location.getLatitude());
                    params.put("signOffsetDist", distanceTmp);
                }
                doSign();
            }
        } catch (JSONException e) {
            // JSON errors dismiss the dialog and are only logged, with no message and no
            // submission.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }

    }

    /**
     * Posts params and updates the matching slot when the post succeeds. A clock-in (signType 1)
     * uses the insert URL for attendanceData, and any other type uses the update URL.
     */
    private void doSign() {
        String url;
        if (JSONHelper.INSTANCE.parseInt(params, "signType") == 1) {
            url = UrlHelper.INSTANCE.insertRecordUrl("attendanceData");
        } else {
            url = UrlHelper.INSTANCE.updateRecordUrl("attendanceData");
        }
        // Each key of params is copied into a plain map, with the value that
        // JSONHelper.parseString returns for it.
        Map requestParams = new HashMap<>();
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            requestParams.put(key, JSONHelper.INSTANCE.parseString(params, key));
        }
        // The callback receives a success flag and the response JSON, and dismisses the dialog
        // first in both cases.
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, requestParams, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean isSuc, JSONObject json) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isSuc) {
                    try {
                        // signOrSignOutDate is read as milliseconds from the response. If it is
                        // missing, the JSONException skips every update below, including the local
                        // save.
                        Date date = new Date(json.getLong("signOrSignOutDate"));
                        if (json.has("msg")) {
                            Global.showMessage(json.getString("msg"));
                        }
                        // The record is created on the first success, so that the new slot time
                        // can be stored.
                        if (attendanceData == null) {
                            attendanceData = new JSONObject();
                        }
                        // Period and type select one of four slots. For example, signPeriod 2 with
                        // signType 1 stores signOnPm and shows the afternoon clock-in as done,
                        // with the returned time.
                        if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 1) {
                            attendanceData.put("signOnAm", date.getTime());
                            attendanceAmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(date)));
                            attendanceAmSignonTime.setVisibility(View.VISIBLE);
                            attendanceAmSignon.setVisibility(View.GONE);
                            attendanceAmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                        } else if (params.getInt("signPeriod") == 1 && params.getInt("signType") == 2) {
                            attendanceData.put("signOffAm", date.getTime());
                            attendanceAmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(date)));
                            attendanceAmSignoffTime.setVisibility(View.VISIBLE);
                            attendanceAmSignoff.setVisibility(View.GONE);
                            attendanceAmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                        } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 1) {
                            attendanceData.put("signOnPm", date.getTime());
                            attendancePmSignonTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(date)));
                            attendancePmSignonTime.setVisibility(View.VISIBLE);
                            attendancePmSignon.setVisibility(View.GONE);
                            attendancePmSignonIcon.setImageResource(R.mipmap.attendance_towork_didclock);
                        } else if (params.getInt("signPeriod") == 2 && params.getInt("signType") == 2) {
                            attendanceData.put("signOffPm", date.getTime());
                            attendancePmSignoffTime.setText(LanguagesHelper.INSTANCE.uiAttendanceAlreadyClockInText(Global.DATEFORMATINDAY.format(date)));
                            attendancePmSignoffTime.setVisibility(View.VISIBLE);
                            attendancePmSignoff.setVisibility(View.GONE);
                            attendancePmSignoffIcon.setImageResource(R.mipmap.attendance_offwork_didclock);
                        }
                        if (attendanceData != null) {
                            // The whole record is written back, so initData shows the same state
                            // the next time the screen opens.
                            SharedPreferencesHelper.INSTANCE.putLocalAttendanceInfo(AttendenceActivity.this
                                    , attendanceData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed request shows a generic failure message and leaves both the record
                    // and the views unchanged.
                    Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                }
                return null;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location updates that LocationUtil.startLocation began for this listener.
        LocationUtil.stopLocation();

    }

}
