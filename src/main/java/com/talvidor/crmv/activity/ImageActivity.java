/*
 * Shows a swipeable pager of images passed in as a JSON array string under the "data" extra,
 * starting at the page given by "index". Each entry's "name" is bound into an ImageView by the
 * xUtils image loader, and an IndicatorView follows the pager's position. A static field holds the
 * live instance for getInstance.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.widget.IndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_image)
public class ImageActivity extends BaseActivity {


    @ViewInject(R.id.image_viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.image_indicatorview)
    private IndicatorView indicatorView;

    public static ImageActivity getInstance() {
        return instance;
    }

    /**
     * Parsed from the intent; a string that fails to parse becomes an empty array, so the pager
     * has no pages.
     */
    private JSONArray images;
    /**
     * One slot per image, filled the first time each page is built.
     */
    private ImageView[] imageViews;

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the most recently created live instance.
     */
    private static ImageActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getActionBar().setTitle("图片");

        try {
            images = new JSONArray(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            images = new JSONArray();
        }
        imageViews = new ImageView[images.length()];

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count follows the parsed array, which matches the length of imageViews.
                return images.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity works because instantiateItem returns the ImageView itself as the page
                // key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewPager vp = (ViewPager) container;
                String path = "";
                try {
                    // If an entry can't be read, the error is printed and the view is still
                    // created with the default path.
                    path = images.getJSONObject(position).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ImageView imageView;
                // Each view is created, loaded and added to the pager only on first use.
                // destroyItem removes nothing, so a cached view is still attached and is returned
                // without being added again.
                if (imageViews[position] == null) {
                    imageView = new ImageView(getApplicationContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    x.image().bind(imageView, path);
                    imageViews[position] = imageView;
                    vp.addView(imageView);
                } else {
                    imageView = imageViews[position];
                }
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });

        indicatorView.setViewPager(viewPager);

        // Defaults to the first page when no index is passed.
        int index = getIntent().getIntExtra("index", 0);
        viewPager.setCurrentItem(index);
    }

    @Override
    public boolean haActionBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clearing only when the field still points here keeps a newer instance from being erased
        // when an older one is destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
