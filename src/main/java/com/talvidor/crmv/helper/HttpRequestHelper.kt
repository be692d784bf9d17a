/*
 * Sends the app's HTTP traffic through the xUtils client: form POSTs answered as a JSONObject or
 * JSONArray, image and file uploads, file downloads and a card-scan post. The public POST helpers
 * check connectivity first, and the background variants then run the request on a shared cached
 * thread pool. Each POST goes through xHttpPost, which adds the account's user header, authToken,
 * a timestamp and the language. The background variants post their results to the main thread
 * through mainHandle. On failure, checkConnect decides whether to retry once: it checks the device
 * network, then the login state, then logs in again with stored parameters.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.talvidor.crmv.Global
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONArray
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.ex.HttpException
import org.xutils.http.RequestParams
import org.xutils.http.body.FileBody
import org.xutils.x
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

object HttpRequestHelper {

    /**
     * Creates threads on demand and reuses idle ones; every background request and upload in this
     * object shares this pool.
     */
    private val cachedThreadPool = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper, so blocks posted here run on the UI thread.
     */
    private val mainHandle = Handler(Looper.getMainLooper())

    /**
     * 线程请求，主线程返回数据
     */
    fun requestOfPost(
            urlStr: String,
            parameters: Map<String, Any?>?,
            response: (success: Boolean, resultData: JSONObject) -> Unit) {

        // The shortcut applies only when the account is in offline mode and there is no validated
        // network (isNetWorkConnected, not checkConnectOfNetwork). The failure is posted to the
        // main thread and nothing is sent.
        if (LoginHelper.getAccountModel().isOffline &&
                !isNetWorkConnected()) {
            val resultData = "{success:false,msg:\"无网络\"}".toJSONObject()
            mainHandle.post {
                response(false, resultData)
            }
            // Otherwise xHttpPost runs on the calling thread, with no retry and no switch to the
            // pool.
            return
        }

        // 开启线程请求数据
        xHttpPost(urlStr, parameters) { success, resultData, _ ->
            response(success, resultData)
        }
    }

    /**
     * 线程请求，主线程返回数据
     */
    fun requestOfBgThreadPost(
            urlStr: String,
            parameters: Map<String, Any?>?,
            response: (success: Boolean, resultData: JSONObject) -> Unit) = requestOfBgThreadPost(urlStr, parameters, false, response)

    // isRecursive: 失败后是否已经重试过一次
    private fun requestOfBgThreadPost(
            urlStr: String,
            parameters: Map<String, Any?>?,
            isRecursive: Boolean,
            response: (success: Boolean, resultData: JSONObject) -> Unit) {

        // This is the same guard as in requestOfPost, but it tests checkConnectOfNetwork, which
        // only asks whether the active network is available.
        if (LoginHelper.getAccountModel().isOffline &&
                !checkConnectOfNetwork()) {
            val resultData = "{success:false,msg:\"无网络\"}".toJSONObject()
            mainHandle.post {
                response(false, resultData)
            }
            return
        }

        // 开启线程请求数据
        cachedThreadPool.execute {
            // Runs on a pool thread. A success is posted straight to the main thread; a failure
            // goes through checkConnect first.
            xHttpPost(urlStr, parameters) { success, resultData, _ ->

                // 不成功时重试
                if (success) {
                    // 回主线程返回数据
                    mainHandle.post {
                        response(success, resultData)
                    }
                } else {
                    // checkConnect may itself send a login check and a re-login before answering,
                    // so a failed request can cost up to two more POSTs before any retry.
                    checkConnect { isOnline ->

                        if (isOnline) {
                            // 不可重试时返回失败
                            if (isRecursive) {
                                // The single retry is already used, so this failure is final.
                                // Trace: the first call (isRecursive=false) fails while online and
                                // re-enters with true; if that attempt also fails, its result is
                                // posted here. The request is sent at most twice.
                                mainHandle.post { response(success, resultData) }
                            } else {
                                // 可重试
                                // 请求一次数据
                                requestOfBgThreadPost(urlStr, parameters, true, response)
                            }
                        } else {
                            // 没网络只能返回原数据
                            mainHandle.post { response(success, resultData) }
                        }
                    }
                }
            }
        }
    }

    /**
     * 线程请求，主线程返回数据
     */
    fun requestOfBgThreadPostAndRepeatParameters(
            urlStr: String,
            repeatParameters: List<Pair<String, Any?>>?,
            response: (success: Boolean, resultData: JSONObject) -> Unit) = requestOfBgThreadPostAndRepeatParameters(urlStr, repeatParameters, false, response)

    // isRecursive: 失败后是否已经重试过一次
    private fun requestOfBgThreadPostAndRepeatParameters(
            urlStr: String,
            repeatParameters: List<Pair<String, Any?>>?,
            isRecursive: Boolean,
            response: (success: Boolean, resultData: JSONObject) -> Unit) {

        // This offline guard mirrors requestOfBgThreadPost and answers the JSON failure on the
        // main thread.
        if (LoginHelper.getAccountModel().isOffline &&
                !checkConnectOfNetwork()) {
            val resultData = "{success:false,msg:\"无网络\"}".toJSONObject()
            mainHandle.post {
                response(false, resultData)
            }
            return
        }

        // 开启线程请求数据
        cachedThreadPool.execute {
            // Passes a null map and the pair list, so a key may repeat: ("id",1) and ("id",2) are
            // both sent.
            xHttpPost(urlStr, null, repeatParameters) { success, resultData, _ ->

                // 不成功时重试
                if (success) {
                    // 回主线程返回数据
                    mainHandle.post {
                        response(success, resultData)
                    }
                } else {
                    checkConnect { isOnline ->

                        if (isOnline) {
                            // A failure after the single retry is handed back unchanged.
                            if (isRecursive) {
                                mainHandle.post { response(success, resultData) }
                            } else {
                                // The retry re-enters the method, so the offline guard runs
                                // again and the request goes to a new pool task.
                                requestOfBgThreadPostAndRepeatParameters(urlStr, repeatParameters, true, response)
                            }

                        } else {
                            // With no network or no login, the original failure is returned
                            // without retrying.
                            mainHandle.post { response(success, resultData) }
                        }
                    }

                }
            }
        }
    }

    /**
     * 线程请求，主线程返回数据
     */
    fun requestOfBgThreadPostAndAryResponse(
            urlStr: String,
            parameters: Map<String, Any?>?,
            response: (success: Boolean, resultData: JSONArray) -> Unit) = requestOfBgThreadPostAndAryResponse(urlStr, parameters, false, response)

    // isRecursive: 失败后是否已经重试过一次
    private fun requestOfBgThreadPostAndAryResponse(
            urlStr: String,
            parameters: Map<String, Any?>?,
            isRecursive: Boolean,
            response: (success: Boolean, resultData: JSONArray) -> Unit) {

        // The array variant has no message to carry, so the offline shortcut answers an empty
        // JSONArray.
        if (LoginHelper.getAccountModel().isOffline &&
                !checkConnectOfNetwork()) {
            mainHandle.post {
                response(false, JSONArray())
            }
            return
        }

        // 开启线程请求数据
        cachedThreadPool.execute {
            // Reads the third argument, the array parse of the body. On any failure xHttpPost
            // supplies an empty JSONArray, so callers of this variant only see success=false.
            xHttpPost(urlStr, parameters) { success, _, resultData ->

                // 不成功时重试
                if (success) {
                    // 回主线程返回数据
                    mainHandle.post {
                        response(success, resultData)
                    }
                } else {
                    // 检查网络
                    checkConnect { isOnline ->

                        if (isOnline) {
                            // 不可重试时返回失败
                            if (isRecursive) {
                                mainHandle.post { response(success, resultData) }
                            } else {
                                // 可重试
                                // 请求一次数据
                                requestOfBgThreadPostAndAryResponse(urlStr, parameters, true, response)
                            }
                        } else {
                            // 没网络只能返回原数据
                            mainHandle.post { response(success, resultData) }
                        }
                    }

                }
            }
        }
    }

    /**
     * 上传图片
     */
    fun uploadImage(context: Context, imagePath: String, response: (success: Boolean, resultData: JSONObject) -> Unit) {
        // The URL is read here on the calling thread, before any pool work starts.
        val uploadFileUrl = UrlHelper.uploadFileUrl
        val cmpImgPath = FileHelper.compressImage(context, imagePath)

        // An empty path from compressImage is treated as a missing file. This answer goes to
        // response directly on the caller's thread, not through mainHandle.
        if (cmpImgPath.isEmpty()) {
            val resultData = "{success:false,msg:\"${LanguagesHelper.errorFileNotExist}\"}".toJSONObject()
            response(false, resultData)
        } else {
            cachedThreadPool.execute {
                val myFiles = ArrayList<String>()
                myFiles.add(cmpImgPath)

                // The caller's callback is handed to UploadFileResponse, which is passed to
                // NetworkUtils.fileUpload with a one-item list.
                val listener = UploadFileResponse(response)
                NetworkUtils.fileUpload(uploadFileUrl, myFiles, listener)
            }
        }
    }

    /**
     * Uploads, on the calling background thread, the files of pathJSONArray that have a
     * "localPath" (compressed like uploadImage); answers the JSONArray of the upload answers, each
     * with its localPath added, or the failure text.
     */
    fun uploadFiles(context: Context, pathJSONArray: String): Any {
        val results = JSONArray()
        // Items without a "localPath" are skipped silently and add nothing to the result.
        for (item in pathJSONArray.toJSONArray().toJSONList()) {
            val localPath = item.parseString("localPath")
            if (localPath.isEmpty()) continue
            // await blocks this thread until the upload callback counts down, so files are
            // uploaded one at a time and in order.
            val latch = CountDownLatch(1)
            var answer = JSONObject()
            xHttpUploadFile(UrlHelper.uploadFileUrl, FileHelper.compressImage(context, localPath)) { success, data ->
                answer = if (success && data.parseBoolean("success")) data.put("localPath", localPath) else data.put("success", false)
                latch.countDown()
            }
            latch.await()
            // The first failure ends the loop and returns a String instead of a JSONArray,
            // dropping earlier answers. Example: with three files where the second fails with an
            // empty msg, the result is errorFileUploadFailure and the first answer is lost.
            if (!answer.parseBoolean("success")) return answer.parseString("msg").ifEmpty { LanguagesHelper.errorFileUploadFailure }
            results.put(answer)
        }
        return results
    }

    /**
     * 下载文件
     */
    fun downloadFile(urlStr: String, filePath: String, response: ((success: Boolean) -> Unit)) {
        // The download starts from a pool thread. response is called from the xUtils callback and
        // is not posted through mainHandle.
        cachedThreadPool.execute {
            xHttpDownloadFile(urlStr, filePath, response)
        }
    }

    /**
     * 名片扫描接口
     */
    fun requestCCOCR(
            urlStr: String,
            headerFields: Map<String, String>,
            image: File,
            response: ((success: Boolean, resultData: JSONObject) -> Unit)) {
        val requestParams = RequestParams(System.getProperty("https.base")?.let { urlStr.replaceFirst(Regex("^https://[^/]+/"), it) } ?: urlStr)

        //添加头信息
        for (key in headerFields.keys) {
            val value = headerFields[key]
            // Each entry of headerFields becomes a request header unchanged. No authToken, user or
            // language values are added here, unlike xHttpPost.
            requestParams.addHeader(key, value)
        }

        // The whole image file is sent as the raw request body, not as a multipart form field.
        requestParams.setRequestBody(FileBody(image))

        x.http().post(requestParams, object : Callback.ProgressCallback<String> {
            override fun onSuccess(result: String) {
                // response is called directly from the xUtils callback, with the body parsed as a
                // JSONObject.
                response(true, result.toJSONObject())
            }

            override fun onError(errorEx: Throwable?, isOnCallback: Boolean) {
                // The failure message joins the localized failure text and the exception message
                // with a newline.
                response(false, "{success:false,msg:\"${LanguagesHelper.errorRequestDataFailure}\n${errorEx?.message}\"}".toJSONObject())
            }

            // A cancelled request calls response neither here nor in the other empty callbacks.
            override fun onCancelled(cancelledException: Callback.CancelledException?) {

            }

            override fun onFinished() {

            }


            override fun onWaiting() {

            }

            override fun onStarted() {

            }

            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {

            }
        })
    }

    /**
     * POST 请求，同时返回对象和数组两种解析结果
     */
    private fun xHttpPost(
            urlStr: String,
            parameters: Map<String, Any?>?,
            repeatParameters: List<Pair<String, Any?>>? = null,
            response: (success: Boolean, resultData: JSONObject, resultAry: JSONArray) -> Unit) {

        // With no available network, the failure is posted to the main thread with an empty array.
        // The empty-URL case below instead answers synchronously on the caller's thread.
        if (!checkConnectOfNetwork()) {
            val resultData = "{success:false,msg:\"无网络\"}".toJSONObject()
            mainHandle.post { response(false, resultData, JSONArray()) }
            return
        }

        // An empty URL is rejected before any RequestParams is built.
        if (urlStr.isEmpty()) {
            val resultData = "{success:false,msg:\"${LanguagesHelper.errorURLCreateFailure}\"}".toJSONObject()
            response(false, resultData, JSONArray())
            return
        }

        // Params Init; -Dhttps.base=<base URL> stands in for the host of every https address
        val params = RequestParams(System.getProperty("https.base")?.let { urlStr.replaceFirst(Regex("^https://[^/]+/"), it) } ?: urlStr)
        // Both timeouts are in milliseconds, so 60000 is 60 seconds for connecting and 60 seconds
        // for reading.
        params.connectTimeout = 60000
        params.readTimeout = 60000
        params.addHeader("u", "user")
        params.addHeader("user", LoginHelper.getAccountModel().userId)
        // _dc carries the current time in milliseconds, so each request has a different value in
        // both the header and the query.
        params.addHeader("_dc", Date().time.toString())
        params.addQueryStringParameter("authToken", LoginHelper.getAccountModel().authToken)
        params.addQueryStringParameter("_dc", Date().time.toString())
        params.addQueryStringParameter("lang", LanguagesHelper.languageName)

        // Map entries are added as request parameters, null values included.
        parameters?.keys?.forEach {
            params.addParameter(it, parameters[it])
        }
        // Pairs are added in list order and duplicates are kept.
        repeatParameters?.forEach {
            params.addParameter(it.first, it.second)
        }

        // clientType=android is added only when neither parameter source supplied a clientType, so
        // a caller's own value takes precedence.
        val clientType = params.getParams("clientType")
        if (clientType == null || clientType.isEmpty()) {
            params.addQueryStringParameter("clientType", "android")
        }

        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                // Both parses run on every success. Callers read the shape they expect: the object
                // for the JSONObject helpers, the array for requestOfBgThreadPostAndAryResponse.
                val resultData = result.toJSONObject()
                val resultAry = result.toJSONArray()
                response(true, resultData, resultAry)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // -1 marks errors that are not HTTP responses. For an HttpException the code is
                // the HTTP status.
                var errorCode = -1
                if (ex is HttpException) {
                    errorCode = ex.code
                }
                // With message M and code 500, msg becomes the failure text, a newline, then
                // "M,error:M500)".
                val resultData = JSONObject().put("success", false).put("msg", "${LanguagesHelper.errorRequestDataFailure}\n${ex.message},error:${ex.message}$errorCode)")
                response(false, resultData, JSONArray())
            }

            // A cancellation leaves response uncalled.
            override fun onCancelled(cex: Callback.CancelledException) {

            }

            override fun onFinished() {

            }
        })
    }

    /**
     * 上传文件
     */
    fun xHttpUploadFile(urlStr: String, filePath: String, response: (success: Boolean, resultData: JSONObject) -> Unit) {
        // 地址为空
        if (urlStr.isEmpty()) {
            // An empty URL is answered synchronously, before the file is checked.
            response(false, "{success:false,msg:\"${LanguagesHelper.errorURLCreateFailure}\"}".toJSONObject())
            return
        }
        val file = File(filePath)
        // 文件不存在
        if (!file.exists()) {
            // A missing file is also answered on the caller's thread, and no request is sent.
            response(false, "{success:false,msg:\"${LanguagesHelper.errorFileNotExist}\"}".toJSONObject())
        } else {
            // 上传文件
            // Params Init
            val params = RequestParams(urlStr)
            // The auth and language values match xHttpPost. This request sets no timeouts, applies
            // no https.base rewrite and has no network check.
            params.addHeader("u", "user")
            params.addHeader("user", LoginHelper.getAccountModel().userId)
            params.addHeader("_dc", Date().time.toString())
            params.addQueryStringParameter("authToken", LoginHelper.getAccountModel().authToken)
            params.addQueryStringParameter("_dc", Date().time.toString())
            params.addQueryStringParameter("lang", LanguagesHelper.languageName)
            // Multipart mode is needed for the file to travel as the form field "file".
            params.isMultipart = true
            params.addBodyParameter("file", file, "multipart/form-data")

            x.http().post(params, object : Callback.CommonCallback<String> {

                override fun onSuccess(aryRequestData: String) {
                    // success=true here only means the transport succeeded; callers must still
                    // read "success" in the body, as uploadFiles does.
                    response(true, aryRequestData.toJSONObject())
                }

                override fun onError(ex: Throwable, isOnCallback: Boolean) {
                    response(false, JSONObject().put("success", false).put("msg", "${LanguagesHelper.errorRequestDataFailure}\n${ex.message}"))
                }

                override fun onCancelled(cex: Callback.CancelledException) {}

                override fun onFinished() {}
            })
        }
    }

    /**
     * 下载文件
     */
    private fun xHttpDownloadFile(urlStr: String, filePath: String, response: (success: Boolean) -> Unit) {
        // 地址为空
        if (urlStr.isEmpty()) {
            response(false)
        } else {
            // The token and language are appended after "?" without encoding, so urlStr must not
            // already hold a query string.
            val loginUrl = urlStr + "?authToken=" + LoginHelper.getAccountModel().authToken + "&lang=" + LanguagesHelper.languageName
            // 下载文件
            val params = RequestParams(loginUrl)
            params.addHeader("u", "user")
            params.addHeader("user", LoginHelper.getAccountModel().userId)
            params.addHeader("_dc", Date().time.toString())
            // xUtils writes the downloaded body to this path.
            params.saveFilePath = filePath

            x.http().get(params, object : Callback.ProgressCallback<File> {
                override fun onWaiting() {

                }

                override fun onStarted() {

                }

                override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {

                }

                override fun onSuccess(result: File) {
                    // Only a Boolean is reported, and the downloaded File is not passed on.
                    response(true)
                }

                override fun onError(ex: Throwable,
                                     isOnCallback: Boolean) {
                    response(false)
                }

                override fun onCancelled(cex: Callback.CancelledException) {

                }

                override fun onFinished() {

                }
            })
        }
    }

    /**
     * 判断网络是否可用
     */
    fun checkConnect(connectResponse: (isOnline: Boolean) -> Unit) {
        // The device network check runs first. If it fails, a message is shown and the answer is
        // false without any request.
        if (!checkConnectOfNetwork()) {
            Global.showMessage(LanguagesHelper.errorNetworkIsNotAvailable)
            connectResponse(false)
        } else {
            // With a network present, the answer depends on the server's login check and, if
            // needed, a re-login.
            checkConnectOfOnline { isOnline ->
                connectResponse(isOnline)
            }
        }
    }

    /**
     * A null activeNetworkInfo counts as no network. This test only reads isAvailable and does not
     * require a validated network.
     */
    fun checkConnectOfNetwork() =
            (WbwyApp.getInstance().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isAvailable ?: false

    /**
     * A network counts as connected only if its capabilities include NET_CAPABILITY_VALIDATED. Any
     * exception is printed and yields false.
     */
    fun isNetWorkConnected(): Boolean {
        var result = false
        try {
            val connectivityManager = WbwyApp.getInstance().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            // 网络已通过验证才算连接可用
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                result = true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * 判断是否在线
     */
    private fun checkConnectOfOnline(onLineResponse: (isOnline: Boolean) -> Unit) {
        // Asks the server whether the employee's session is still valid, with loginKind 2 and the
        // account id. Both the transport and the body's "success" must be true for the answer to
        // be true.
        xHttpPost(
                UrlHelper.checkLoginUrl,
                mapOf(
                        Pair("loginKind", 2),
                        Pair("empId", LoginHelper.getAccountModel().id))) { success, resultData, _ ->
            if (success && resultData.optBoolean("success")) {
                onLineResponse(true)
            } else {
                // 重新登录
                afreshLogin(onLineResponse)
            }
        }
    }

    private fun afreshLogin(ready: (isSuccess: Boolean) -> Unit) {
        // A null or empty stored parameter map answers false without sending anything.
        val params = SharedPreferencesHelper.getLoginParam(WbwyApp.getInstance().applicationContext)

        // 重新登录
        if (params != null && params.isNotEmpty()) {
            // The stored login parameters are posted again, and the outcome needs both transport
            // success and success true in the body.
            xHttpPost(UrlHelper.loginUrl, params) { success, resultData, _ ->
                ready(success && resultData.optBoolean("success"))
            }
        } else {
            // 登录失败
            ready(false)
        }
    }
}
