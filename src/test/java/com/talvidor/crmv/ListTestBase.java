package com.talvidor.crmv;


import android.content.Intent;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.helper.LoginHelper;
import org.robolectric.Robolectric;

/** Logs in against the stub server and opens ListActivity2 with the extras the work menu gives it. */
abstract class ListTestBase extends LoggedInTestBase {
    /** The intent WorkFragment builds for a plain module menu item. */
    Intent menuIntent(String moduleId, String camel, String menuId, String title) {
        return new Intent(app, ListActivity2.class).putExtra("MODULE_ID", moduleId).putExtra("VIEW_ID", camel + "Mlist")
                .putExtra("ENTER_TITLE", title).putExtra("MENU_ID", menuId);
    }

    ListActivity2 open(Intent intent) {
        ListActivity2 a = Robolectric.buildActivity(ListActivity2.class, intent).setup().get();
        return a;
    }
}
