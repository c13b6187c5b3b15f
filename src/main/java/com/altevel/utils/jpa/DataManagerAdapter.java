/*
 * Implements every DataManagerListener2 callback as an empty method, so a subclass overrides only
 * the events it needs; DataManagerFactory extends it for its dispatching listener.
 */
package com.altevel.utils.jpa;

/**
 * Адаптер по умолчанию для интерфейса DataManagerListener2.
 *
 */
public class DataManagerAdapter implements DataManagerListener2 {
	public void onOpen(DataManager manager){}
	
	public void onClose(DataManager manager){}

	public void onBeforePersist(DataManager manager, Object object) {}

	public void onAfterPersist(DataManager manager, Object object) {}

	public void onBeforeMerge(DataManager manager, Object object) {}

	public void onAfterMerge(DataManager manager, Object object) {}

	public void onBeforeRemove(DataManager manager, Object object) {}

	public void onAfterRemove(DataManager manager, Object object) {}
}
