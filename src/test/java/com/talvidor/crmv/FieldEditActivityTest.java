package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import com.talvidor.crmv.activity.FieldEditActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** FieldEditActivity edits one field and hands the value back as FIELD_VALUE. */
@RunWith(RobolectricTestRunner.class)
public class FieldEditActivityTest {

    private static FieldEditActivity edit(String field, String value, String options) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FieldEditActivity.class);
        i.putExtra("FIELD_MODEL", field);
        if (value != null) i.putExtra("FIELD_VALUE", value);
        if (options != null) i.putExtra("OPTION_LIST", options);
        return Robolectric.buildActivity(FieldEditActivity.class, i).setup().get();
    }

    /** A text field is checked against its regex when saved: a bad value keeps the editor open, a good one is returned. */
    @Test
    public void textIsCheckedOnSave() {
        FieldEditActivity a = edit("{\"name\":\"code\",\"label\":\"合同编号\",\"xtype\":\"textfield\",\"regex\":\"^HT\\\\d{4}$\",\"regexText\":\"合同编号须为HT加四位数字\"}", "HT", null);
        EditText text = a.findViewById(R.id.content_edit_text);
        assertEquals("HT", text.getText().toString());
        text.setText("HT12");
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        assertEquals("合同编号须为HT加四位数字", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        text.setText("HT0012");
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        assertTrue(a.isFinishing());
        assertEquals("HT0012", shadowOf(a).getResultIntent().getStringExtra("FIELD_VALUE"));
    }

    /** A long option list is searched by text; tapping a row returns that option's value. */
    @Test
    public void selectSearchesAndPicks() throws Exception {
        JSONArray options = new JSONArray();
        for (int n = 1; n <= 10; n++) options.put(new JSONObject().put("value", "v" + n).put("text", (n % 2 == 0 ? "华东" : "华北") + n));
        FieldEditActivity a = edit("{\"name\":\"area\",\"label\":\"区域\",\"xtype\":\"selectfield\"}", null, options.toString());
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(10, list.getAdapter().getCount());
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("华北", false);
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertTrue(a.isFinishing());
        assertEquals("v3", shadowOf(a).getResultIntent().getStringExtra("FIELD_VALUE"));
    }
}
