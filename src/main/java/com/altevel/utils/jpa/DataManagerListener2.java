package com.altevel.utils.jpa;

/**
 * Интерфейс для получения событий объекта DataManager.<br> 
 * <em>Наследник от {@link DataManagerListener}</em>.<br>
 * Может быть использовано как основной интерфейс
 *
 */
public interface DataManagerListener2 extends DataManagerListener {
	/**
	 * Fired as the factory hands out a manager.
	 */
	void onOpen(DataManager manager);
	
	/**
	 * Fired before the underlying EntityManager closes.
	 */
	void onClose(DataManager manager);
}
