// Stand-in for the CamCard open API's OpenApiParams: keeps the recognition options.
package com.intsig.openapilib;

public class OpenApiParams {
    String recognizeLanguage;
    boolean returnCropImage, trimeEnhance, saveCard;

    public void setRecognizeLanguage(String v) { recognizeLanguage = v; }

    public void setReturnCropImage(boolean v) { returnCropImage = v; }

    public void setTrimeEnhanceOption(boolean v) { trimeEnhance = v; }

    public void setSaveCard(boolean v) { saveCard = v; }
}
