/*
 * Collects default props by reading every declared field of a DataCollectorProps subclass as a
 * PropBean.
 */
package com.galrotix.aus.datain.plugin;

import com.galrotix.aus.meta.plugin.model.PropBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CollectorPropsUtil {

	public static List<PropBean> getDefaultProps(Class<? extends DataCollectorProps> clazz) throws IllegalArgumentException, IllegalAccessException{
		List<PropBean> list = new ArrayList<PropBean>();
		Field[] fs = clazz.getDeclaredFields();
		for (Field field : fs) {
			// Fields are read without an instance, so each must be a static PropBean field, or the
			// get or the cast fails.
			list.add((PropBean)field.get(clazz));
		}
		return list;
	}
	
}
