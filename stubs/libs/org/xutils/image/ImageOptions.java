// Stand-in for xUtils3 (org.xutils.image.ImageOptions): how a bound image is shown.
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {
    private ImageView.ScaleType imageScaleType;
    private int radius;

    public ImageView.ScaleType getImageScaleType() { return imageScaleType; }
    public int getRadius() { return radius; }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setImageScaleType(ImageView.ScaleType scaleType) { options.imageScaleType = scaleType; return this; }
        public Builder setRadius(int radius) { options.radius = radius; return this; }
        public ImageOptions build() { return options; }
    }
}
