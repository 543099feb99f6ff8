/*
 * Stands in for an HttpServletRequest outside a servlet container: the wrapper's delegate is a
 * dynamic proxy whose handler answers every call from its return type alone, while the attribute
 * methods are overridden to use a private map.
 */
package com.dorrevia.common;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made without a servlet container, for scheduled jobs: it holds attributes only. Every
 * other request method answers null (or 0, false).
 */
public class UserRequest extends HttpServletRequestWrapper {
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public UserRequest() {
		super((HttpServletRequest) Proxy.newProxyInstance(UserRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					// int and long returns get a boxed zero, since a null there would fail
					// unboxing; other non-boolean types get null.
					return type == int.class ? (Object) 0 : type == long.class ? Long.valueOf(0) : null;
				}));
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the name, so getAttributeNames never lists a name without a value.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}
}
