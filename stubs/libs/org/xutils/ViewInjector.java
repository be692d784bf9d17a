// Stand-in for xUtils3 (org.xutils.ViewInjector, from x.view()): @ContentView / @ViewInject injection by reflection.
package org.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.util.function.IntFunction;

public final class ViewInjector {
    /** Sets the activity's @ContentView layout, then fills its @ViewInject fields. */
    public void inject(Activity activity) {
        ContentView cv = contentView(activity.getClass());
        if (cv != null) activity.setContentView(cv.value());
        injectFields(activity, activity::findViewById);
    }

    /** Inflates the fragment's @ContentView layout into container (not attached), fills its fields and returns the view. */
    public View inject(Object fragment, LayoutInflater inflater, ViewGroup container) {
        ContentView cv = contentView(fragment.getClass());
        View view = cv != null ? inflater.inflate(cv.value(), container, false) : null;
        if (view != null) injectFields(fragment, view::findViewById);
        return view;
    }

    private static ContentView contentView(Class<?> c) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            ContentView cv = c.getAnnotation(ContentView.class);
            if (cv != null) return cv;
        }
        return null;
    }

    private static void injectFields(Object target, IntFunction<View> finder) {
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) continue;
                View v = finder.apply(vi.value());
                if (v == null) continue;
                try {
                    f.setAccessible(true);
                    f.set(target, v);
                } catch (Exception e) {
                    Log.e("xutils-view", "cannot inject " + c.getName() + "." + f.getName(), e);
                }
            }
        }
    }
}
