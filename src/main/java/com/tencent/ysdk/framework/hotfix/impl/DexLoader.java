/*
 * Builds a DexClassLoader for the file, then uses reflection on the app loader's pathList to
 * replace its dexElements with the file's elements followed by the app's own. Lookup walks that
 * array in order, so classes not yet loaded are found in the file first. Any failure is logged and
 * reported as false.
 */
package com.tencent.ysdk.framework.hotfix.impl;

import android.content.Context;

import com.tencent.ysdk.libware.file.Logger;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * 将 dex 包并入应用的类加载器：其 dex 元素排在应用自己的之前。
 */
public class DexLoader {

	/**
	 * @return 并入后 className 能否加载；无法载入 dex 时为 false
	 */
	public static boolean loadDex(Context context, String dexPath, String className) {
		try {
			// Android 14 起拒绝加载可写的 dex 文件
			new File(dexPath).setReadOnly();
			ClassLoader appLoader = context.getClassLoader();
			DexClassLoader dexLoader = new DexClassLoader(dexPath,
					context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), null, appLoader);
			Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
			pathListField.setAccessible(true);
			Object appPathList = pathListField.get(appLoader);
			Field elementsField = appPathList.getClass().getDeclaredField("dexElements");
			elementsField.setAccessible(true);
			Object dexElements = elementsField.get(pathListField.get(dexLoader));
			Object appElements = elementsField.get(appPathList);
			int dexCount = Array.getLength(dexElements);
			int appCount = Array.getLength(appElements);
			// A file that yields no elements is refused before the app's array is touched.
			if (0 == dexCount) {
				Logger.warn("YSDK Fix", "no dex in " + dexPath);
				return false;
			}
			Object joined = Array.newInstance(dexElements.getClass().getComponentType(), dexCount + appCount);
			System.arraycopy(dexElements, 0, joined, 0, dexCount);
			System.arraycopy(appElements, 0, joined, dexCount, appCount);
			elementsField.set(appPathList, joined);
			// A failure here is caught and reported as false, but the merged array is already in
			// place.
			appLoader.loadClass(className);
			return true;
		} catch (Throwable e) {
			Logger.warn("YSDK Fix", "loadDex failed: " + e);
			return false;
		}
	}
}
