/*
 * Persists one Java-serializable object per key as Base64 text in SharedPreferences and restores
 * it, using the key both as the preferences file name and as the entry name, so save and load must
 * be given the same string.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ContextUtils {
	/**
	 * Writes synchronously through commit; an object that cannot be serialized raises an
	 * IOException that is only printed, so nothing is stored and the caller is not told.
	 */
	public static void saveObj2SP(Context context, Object savedObj, String keyName) {
		SharedPreferences settings = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
		//将对象进行序列化，输出到Byte数组
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(savedObj);

			//将得到的字节数组转成Base64
			String ObjStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			//保存到SharedPreferences中
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(keyName, ObjStr);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null, after printing the error, when the stored text is missing or cannot be turned
	 * back into an object; the caller must cast the result to the type that was saved.
	 */
	public static Object getObjFromSp(Context context, String keyNme) {
		Object obj = null;
		SharedPreferences settings = context.getSharedPreferences(keyNme, Context.MODE_PRIVATE);
		String ObjStr = settings.getString(keyNme, "");
		//将Base64转成Byte数组
		byte[] binaryByte = Base64.decode(ObjStr, Base64.DEFAULT);
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			bais = new ByteArrayInputStream(binaryByte);
			ois = new ObjectInputStream(bais);
			obj = ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
}
