package com.talvidor.crmv.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.InternalStorageHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 员工轨迹 (accounts with isLocus; started by the Mine tab with the work sites as ATD_SITE_DATA). Every
 * `frequency` minutes (5 when unset) it locates, shows the address in the Mine header (UPDATE_LOCATION) and,
 * within locusStartTime..locusEndTime, uploads the point with locus/batchInsert. Points that fail to upload
 * are kept in a local file and sent with the next one.
 */
class EmpLocusService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var locationClient: LocationClient? = null
    private val locateRunnable = Runnable { locationClient?.start() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channelId = "emp_locus"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(channelId, "轨迹", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.logo)
                .setContentTitle(getString(R.string.app_name)).setContentText("程序后台提交轨迹中...").build())
        locationClient = LocationClient(this).apply {
            locOption = LocationClientOption().apply { setOpenGps(true); setCoorType("bd09ll"); setIsNeedAddress(true) }
            registerLocationListener(BDLocationListener { onLocation(it) })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(locateRunnable)
        locationClient?.start()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(locateRunnable)
        locationClient?.stop()
        super.onDestroy()
    }

    private fun onLocation(location: BDLocation) {
        locationClient?.stop()
        val account = LoginHelper.accountModel
        val address = location.addrStr ?: ""
        EventBusService.post(EventBusMessage(EventBusMessageType.UPDATE_LOCATION, JSONObject().put("address", address)))
        val now = Date()
        val time = SimpleDateFormat("HH:mm", Locale.CHINA).format(now)
        if ((account.locusStartTime.isEmpty() || time >= account.locusStartTime.take(5)) && (account.locusEndTime.isEmpty() || time <= account.locusEndTime.take(5))) {
            val point = JSONObject().put("location", address).put("longtitude", location.longitude).put("latitude", location.latitude)
                    .put("locusTime", now.toStringOfDefaultPattern())
            uploadPoints(InternalStorageHelper.readLocusDataFile(this) + point)
        }
        handler.postDelayed(locateRunnable, (if (account.frequency > 0) account.frequency else 5) * 60 * 1000L)
    }

    private fun uploadPoints(points: List<JSONObject>) {
        val params = mapOf("moduleId" to "locus", "datas" to points.toJSONArray().toString())
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.locusUploadLocusDatas, params) { success, result ->
            InternalStorageHelper.saveLocusDataFile(this, if (success && result.parseBoolean("success")) listOf() else points)
        }
    }
}
