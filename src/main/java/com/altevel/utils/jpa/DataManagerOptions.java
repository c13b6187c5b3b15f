/*
 * Global switches read once at class load. Both debug flags default to SystemProperties.DEBUG.
 * WARNING_TIMEOUT comes from the manager.timeout property, else MANAGER_TIMEOUT, else 0, which
 * disables warnings.
 */
package com.altevel.utils.jpa;

import com.altevel.SystemProperties;

public class DataManagerOptions {
	public static boolean QUERY_DEBUG = SystemProperties.DEBUG;
	public static boolean UPDATE_DEBUG = SystemProperties.DEBUG;

	public static int WARNING_TIMEOUT;
	
	static{
		try {
			try {
				WARNING_TIMEOUT = Integer.parseInt(System.getProperty("manager.timeout"));
			} catch (Throwable e) {
				WARNING_TIMEOUT = Integer.parseInt(System.getenv("MANAGER_TIMEOUT"));
			} 
		} catch (Throwable e) {
			WARNING_TIMEOUT = 0;
		}
	}
}
