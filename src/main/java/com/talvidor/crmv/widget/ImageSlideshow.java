package com.talvidor.crmv.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner: pages of images (resource ids or URLs) that turn every delay milliseconds, with page
 * dots at the bottom. Images and settings are given first, then commit() shows them.
 */
public class ImageSlideshow extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<Object> images = new ArrayList<>();
    private final ViewPager viewPager;
    private final IndicatorView indicator;
    private OnItemClickListener itemClickListener;
    private int delay = 3000;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
            }
            postDelayed(this, delay);
        }
    };

    public ImageSlideshow(Context context) {
        this(context, null);
    }

    public ImageSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new IndicatorView(context);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void addImageId(int resId) {
        images.add(resId);
    }

    public void addImageUrl(String url) {
        images.add(url);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDotSize(int dp) {
        indicator.dotSize = (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void setDotSpace(int dp) {
        indicator.dotSpace = (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void commit() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Object source = images.get(position);
                if (source instanceof Integer) {
                    image.setImageResource((Integer) source);
                } else {
                    Glide.with(getContext()).load((String) source).into(image);
                }
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, position);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        indicator.setViewPager(viewPager);
        removeCallbacks(turn);
        postDelayed(turn, delay);
    }

    public void releaseResource() {
        removeCallbacks(turn);
    }
}
