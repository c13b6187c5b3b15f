/*
 * Gathers a properties resource from every location a class loader reports for a path and merges
 * them all into one Properties object. The current thread's context class loader is searched
 * first, then the optional extra loader. Each loaded resource is printed to standard output; one
 * that fails to load is reported on standard error and skipped, while a failure to list resources
 * ends the search.
 */
package com.altevel.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public final class ResourceProperties {

	/**
	 * Возвращает общий список свойств, которые найдены в файле "path" во всех найденных доступных jar'никах.
	 * @param path путь к файлу с настройками
	 * @return список всех настроек
	 */
	public static Properties getProperties(String path) {
		// With no extra loader, only the context class loader is searched.
		return getProperties(path, null);
	}

	public static Properties getProperties(String path, ClassLoader loader) {
		try {
			return getProperties(path, loader, false);
		} catch (IOException e) {
			return new Properties();
		}
	}

	public static Properties getProperties(String path, ClassLoader loader, boolean errors) throws IOException {
		Properties properties = new Properties();
		try {
			// Sizing the array to 1 or 2 keeps a null loader out of the loop.
			ClassLoader[] loaders = new ClassLoader[loader == null ? 1 : 2];
			loaders[0] = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				loaders[1] = loader;
			}
			for (ClassLoader classLoader : loaders) {
				Enumeration<URL> en = classLoader.getResources(path);
				if (en != null) {
					while (en.hasMoreElements()) {
						URL url = en.nextElement();
						try {
							InputStream input = url.openStream();
							try {
								Properties p = new Properties();
								p.load(input);
								System.out.println("Load from \"" + url + "\": " + p);
								// Resources are merged in the order the loaders report them.
								properties.putAll(p);
							} finally {
								input.close();
							}
						} catch (Throwable e) {
							System.err.println("Error load resource " + path + " \"" + url + "\": " + e);
						}
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Error load resource " + path + ": " + e);
			// With errors false, whatever was merged before the failure is returned.
			if (errors) throw e;
		}
		return properties;
	}
}
