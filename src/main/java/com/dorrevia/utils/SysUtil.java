package com.dorrevia.utils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysUtil {
	/**
	 * Runs "package.Class.method" on a new instance of the class, with the request and response.
	 * The method's own exception comes out as it was thrown.
	 */
	public static void executeMethod(String methodName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		int pos = methodName.lastIndexOf('.');
		Class<?> cls = Class.forName(methodName.substring(0, pos));
		try {
			cls.getMethod(methodName.substring(pos + 1), HttpServletRequest.class, HttpServletResponse.class)
					.invoke(cls.newInstance(), request, response);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw e;
		}
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public static String getShortError(Exception exception) {
		String message = exception.getMessage();
		return StringUtil.isEmpty(message) ? exception.getClass().getName() : message;
	}

	public static void closeInputStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {
		}
	}
}
