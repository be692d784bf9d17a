/*
 * Maps a module name to the store object that serves it. Names registered in storeMap are created
 * reflectively through their no-argument constructor, and other names are routed by suffix to a
 * detail-list BaseStore, a PhotoStore or a plain BaseStore.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.KnowledgeKindStore;
import com.talvidor.crmv.store.PhotoStore;

import java.util.HashMap;
import java.util.Map;

public class StoreUtil {
    private static Map<String, Class<? extends BaseStore>> storeMap = new HashMap<String, Class<? extends BaseStore>>();

    static {
        storeMap.put("knowledgeKind", KnowledgeKindStore.class);
    }

    public static BaseStore getStore(String module) {
        if (!ValueUtil.isEmpty(module)) {
            if (!storeMap.containsKey(module)) {
                // The suffix test ignores case but the cut is by length, so "orderDetail" and
                // "orderDETAIL" both become "order" before the detail list URL is built.
                if (module.toLowerCase().endsWith("Detail".toLowerCase())) {
                    return new BaseStore(module, UrlUtil.getDetailListUrl(module.substring(0, module.length() - 6)));
                } else if (module.toLowerCase().endsWith("Photo".toLowerCase())) {
                    String photoModule = module.substring(0, module.length() - 5);
                    return new PhotoStore(photoModule);
                } else if (ModuleUtil.hasModule(module)) {
                    return new BaseStore(module);
                } else {
                    return new BaseStore(module);
                }
            } else {
                // If creating the instance fails, the stack trace is printed and control falls
                // through to return null, the same result an empty module name gives.
                try {
                    return storeMap.get(module).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
