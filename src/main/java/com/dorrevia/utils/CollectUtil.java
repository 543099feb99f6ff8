package com.dorrevia.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CollectUtil {
	/**
	 * The map's entries sorted by value, smallest first; equal values keep the map's order.
	 */
	public static <K, V extends Comparable<V>> List<Map.Entry<K, V>> getSortedList(Map<K, V> map) {
		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
				return e1.getValue().compareTo(e2.getValue());
			}
		});
		return list;
	}
}
