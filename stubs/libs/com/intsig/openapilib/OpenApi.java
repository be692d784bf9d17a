// Stand-in for the CamCard open API (OpenApi talks to the CamCard app): the CamCard app is not installed
// here, so nothing is recognized and there is no download link.
package com.intsig.openapilib;

import android.app.Activity;
import android.content.Context;

public class OpenApi {
    private final String apiKey;

    private OpenApi(String apiKey) {
        this.apiKey = apiKey;
    }

    public static OpenApi instance(String apiKey) {
        return new OpenApi(apiKey);
    }

    public boolean isCamCardInstalled(Context context) {
        return false;
    }

    public boolean isExistAppSupportOpenApi(Context context) {
        return false;
    }

    public boolean recognizeCardByCapture(Activity activity, int requestCode, OpenApiParams params) {
        return false;
    }

    public String getDownloadLink() {
        return "";
    }
}
