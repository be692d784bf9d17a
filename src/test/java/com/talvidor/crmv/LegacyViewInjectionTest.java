package com.talvidor.crmv;

import static com.talvidor.crmv.AuditTaskTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import com.talvidor.crmv.activity.ScheduleActivity;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xutils.view.annotation.ViewInject;

/** xUtils view injection on the legacy schedule screen the work menu opens: @ContentView sets its layout, @ViewInject fills its fields. */
@RunWith(RobolectricTestRunner.class)
public class LegacyViewInjectionTest extends LoggedInTestBase {
    @Test
    public void contentViewAndViewInjectFieldsAreFilledFromTheLayout() throws Exception {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class, new Intent(app, ScheduleActivity.class)).setup().get();
        assertNotNull(a.findViewById(R.id.schedule_main));
        int n = 0;
        for (Field f : ScheduleActivity.class.getDeclaredFields()) {
            ViewInject vi = f.getAnnotation(ViewInject.class);
            if (vi == null) continue;
            f.setAccessible(true);
            assertNotNull(f.getName(), f.get(a));
            assertSame(f.getName(), a.findViewById(vi.value()), f.get(a));
            n++;
        }
        assertEquals(13, n);
    }
}
