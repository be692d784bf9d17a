/*
 * Provides a store whose load ignores the given context and always returns a new, empty, mutable
 * list.
 */
package com.talvidor.crmv.store;

import android.content.Context;

import com.talvidor.crmv.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库存储
 * 
 */
public class BaseDBStore {
	public BaseDBStore() {
	}

	public List<BaseModel> load(Context context) {
		return new ArrayList<BaseModel>();
	}
}
