package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvidor.crmv.extents.JSONObjectExtentKt;
import com.talvidor.crmv.helper.StringHelperKt;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dotted JSON paths every model reads the server's answers by, and the MD5 the encrypted login sends. */
@RunWith(RobolectricTestRunner.class)
public class JsonPathRulesTest {
    @Test
    public void dottedPathsReachNestedValuesAndMissingOnesGiveDefaults() throws Exception {
        JSONObject o = new JSONObject("{\"owner\":{\"name\":\"张伟\",\"id\":7},\"memo\":null,\"total\":\"12\"}");
        assertEquals("张伟", JSONObjectExtentKt.parseString(o, "owner.name"));
        assertEquals(7, JSONObjectExtentKt.parseInt(o, "owner.id"));
        assertEquals(12, JSONObjectExtentKt.parseInt(o, "total"));
        assertEquals("", JSONObjectExtentKt.parseString(o, "memo"));
        assertNull(JSONObjectExtentKt.parseOptString(o, "owner.dept.name"));
        assertEquals(0.0, JSONObjectExtentKt.parseDouble(o, "owner.name"), 0);
    }

    @Test
    public void md5IsLowerHex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", StringHelperKt.toMD5("123456"));
    }
}
