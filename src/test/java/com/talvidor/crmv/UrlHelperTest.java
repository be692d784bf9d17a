package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module-path rules every request URL is built by. */
@RunWith(RobolectricTestRunner.class)
public class UrlHelperTest {
    private final UrlHelper url = UrlHelper.INSTANCE;

    @After
    public void reset() {
        url.setModulePathMap(Collections.emptyMap());
    }

    @Test
    public void recordUrlsFollowTheModulePath() {
        url.setServiceAddress(url.polishingAddress("crm.test:8080"));
        assertEquals("http://crm.test:8080/", url.getServiceAddress());
        assertEquals("http://crm.test:8080/customerFollow/list", url.getRecordUrl("customer_follow", ""));
        assertEquals("http://crm.test:8080/saleOrder/detailList", url.getRecordUrl("sale_order_detail", ""));
        assertEquals("http://crm.test:8080/dept/commonList", url.getRecordUrl("dept", ""));
        assertEquals("http://crm.test:8080/inStorage/detailList", url.getRecordUrl("in_out_storage_detail", "in_storage"));
        url.setModulePathMap(Collections.singletonMap("customerFollow", "follow"));
        assertEquals("http://crm.test:8080/follow/update", url.updateRecordUrl("customer_follow"));
    }

    @Test
    public void moduleIdsRoundTripBetweenStyles() {
        ModuleHelper m = ModuleHelper.INSTANCE;
        assertEquals("sale_chance", m.getUnderLineModuleId("saleChance"));
        assertEquals("saleChance", m.getSmallHumpModuleId("sale_chance"));
        assertEquals("myTaskWF", m.getSmallHumpModuleId(m.getUnderLineModuleId("myTaskWF")));
    }
}
