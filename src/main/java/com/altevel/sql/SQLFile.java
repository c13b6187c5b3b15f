/*
 * Loads SQL text from classpath resources named after a query, decodes it as UTF-8 and caches it
 * by URL so later lookups skip the read.
 */
package com.altevel.sql;

import com.altevel.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLFile {
	private static Map<URL, String> cache = new ConcurrentHashMap<URL, String>();

	public static String getQueryString(String name) {
		try {
			// Stack trace entry 1 is the method that called this one, so its class anchors the
			// resource lookup; any failure gives null.
			return getQueryString(name, Class.forName(new Throwable().getStackTrace()[1].getClassName()));
		} catch (Exception e) {
			return null;
		}
	}
	public static String getQueryString(String name, Class clazz) {
		// For name "find" this tries "find.sql" beside the class, then "sql/find.sql".
		URL url = clazz.getResource(name+".sql");
		if (url==null) {
			url = clazz.getResource("sql/"+name+".sql");
		}
		return getQueryString(url);
	}
	public static String getQueryString(URL url) {
		// missing resource: no query
		if (url==null) {
			return null;
		}
		String query = cache.get(url);
		if (query==null) {
			try {
				InputStream input = url.openStream();
				try {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					FileManager.copy(input, output);
					query = new String(output.toByteArray(), "utf-8");
					cache.put(url, query);
				} finally {
					if (input!=null) {
						input.close();
					}
				}
			} catch(IOException e) {
				// Nothing is cached on a read error, so the next call retries.
				return null;
			}
		}
		return query;
	}
}
