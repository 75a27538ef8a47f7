/*
 * Records each key in a LinkedHashSet as it is put and answers keys() and entrySet() from that
 * set, so iteration follows first-insertion order. Putting an existing key again replaces its
 * value but keeps the key's original position, because adding to a LinkedHashSet does not move an
 * element that is already there.
 */
package com.pritavel.dev.bean;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that store() writes in insertion order (Java 8 store() walks keys(), later
 * versions entrySet()).
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Set<Object> order = new LinkedHashSet<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		order.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(order);
	}

	/**
	 * Builds a new set on each call, with values looked up through get, so changes to the returned
	 * set do not reach the stored properties.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : order) {
			entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, get(key)));
		}
		return entries;
	}
}
