/*
 * Callback contract for entity changes: DataManager calls the before method, then the
 * EntityManager operation, then the after method, passing itself and the object.
 */
package com.altevel.utils.jpa;

/**
 * Интерфейс для получения событий объекта DataManager
 *
 */
public interface DataManagerListener {
	void onBeforePersist(DataManager manager, Object object);
	void onAfterPersist(DataManager manager, Object object);
	void onBeforeMerge(DataManager manager, Object object);
	void onAfterMerge(DataManager manager, Object object);
	void onBeforeRemove(DataManager manager, Object object);
	void onAfterRemove(DataManager manager, Object object);
}
