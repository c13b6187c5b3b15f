/*
 * Holds the behaviour that DataManager adds on top of a plain EntityManager. getDataManager builds
 * a DataManager wrapper from this body and the EntityManager with Reflection.getWrapper, and
 * stores it back in the body. Query factories wrap each JPA Query into a DataQuery. persist, merge
 * and remove call the listener before and after the EntityManager operation. The transaction
 * helpers check the transaction state first, and close(boolean) ends with closing the
 * EntityManager.
 */
package com.altevel.utils.jpa;

import com.altevel.utils.ReflectAPI;
import com.altevel.utils.reflect.Reflection;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

public class DataManagerBody {
	private final EntityManager manager;
	private final DataManagerListener listener;
	
	/**
	 * Assigned in getDataManager right after the wrapper exists, so listener callbacks receive the
	 * DataManager the caller holds rather than this body.
	 */
	private DataManager instance;

	/**
	 * Конструктор
	 * @param manager
	 * @param listener
	 */
	public DataManagerBody(EntityManager manager, DataManagerListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public DataQuery createQuery(String queryString){
		// Each create method passes the JPA query to DataQueryBody together with its text, or with
		// the name for a named query.
		return DataQueryBody.getDataQuery(manager.createQuery(queryString), queryString);
	}

	public DataQuery createNamedQuery(String queryName){
		return DataQueryBody.getDataQuery(manager.createNamedQuery(queryName), queryName);
	}

	public DataQuery createNativeQuery(String sqlString){
		return DataQueryBody.getDataQuery(manager.createNativeQuery(sqlString), sqlString);
	}

	public DataQuery createNativeQuery(String sqlString, Class resultClass){
		return DataQueryBody.getDataQuery(manager.createNativeQuery(sqlString, resultClass), sqlString);
	}

	public DataQuery createNativeQuery(String sqlString, String resultSetMapping){
		return DataQueryBody.getDataQuery(manager.createNativeQuery(sqlString, resultSetMapping), sqlString);
	}

	public void persist(Object object){
		if (DataManagerOptions.UPDATE_DEBUG) {
			DataManager.logger.debug("PERSIST: {}", ReflectAPI.toString(object));
		}

		listener.onBeforePersist(instance, object);
		manager.persist(object);
		listener.onAfterPersist(instance, object);
	}

	public <T> T merge(T object){
		if (DataManagerOptions.UPDATE_DEBUG) {
			DataManager.logger.debug("MERGE: {}", ReflectAPI.toString(object));
		}

		listener.onBeforeMerge(instance, object);
		T result = manager.merge(object);
		// The after-merge callback receives the managed copy returned by merge, not the argument.
		listener.onAfterMerge(instance, result);
		return result;
	}

	public void remove(Object object){
		listener.onBeforeRemove(instance, object);
		manager.remove(object);
		listener.onAfterRemove(instance, object);
	}
	 
	public <X> List<X> getList(Class<X> entityName){
		// The query is built from the fully qualified class name, so com.example.User gives
		// "select t from com.example.User t".
		Query query = manager.createQuery("select t from " + entityName.getName() + " t");
		return query.getResultList();
	}

	public <T> void remove(Class<T> entityName, Object key) {
		// getReference supplies the instance to remove, so the remove callbacks receive that
		// reference rather than a loaded entity.
		remove(manager.getReference(entityName, key));
	}

	public void begin(){
		// Starting only when inactive lets begin be called inside an open transaction without
		// EntityTransaction throwing IllegalStateException.
		if (!manager.getTransaction().isActive()){
			manager.getTransaction().begin();
		}
	}

	public void commit(){
		if (manager.getTransaction().isActive()){
			// A transaction marked rollback-only is rolled back instead of committed. With no
			// active transaction nothing happens.
			if (!manager.getTransaction().getRollbackOnly()) {
				manager.getTransaction().commit();
			} else {
				manager.getTransaction().rollback();
			}
		}
	}

	public void rollback(){
		if (manager.getTransaction().isActive()){
			manager.getTransaction().rollback();
		}
	}

	public void close(boolean commit){
		// closed even when the commit fails
		try {
			if (commit) {
				commit();
			} else {
				rollback();
			}
		} finally {
			close();
		}
	}

	public void close(){
		// onClose goes only to a DataManagerListener2, and it runs before the EntityManager is
		// closed.
		if (listener != null && (listener instanceof DataManagerListener2)) {
			((DataManagerListener2) listener).onClose(instance);
		}
		
		manager.close();
	}

	public long next(String sequenceName){
		EntityManagerFactory managerFactory = manager.getEntityManagerFactory();
		Object obj = managerFactory.getProperties().get("hibernate.dialect");
		// The dialect is upper-cased and matched by substring, so PostgreSQLDialect matches
		// POSTGRESQL. A missing property becomes "" and ends in the Unknown database exception.
		String dialect = obj == null ? "" : obj.toString().toUpperCase();

		if (dialect.indexOf("POSTGRESQL") > -1){
			checkSequenceName(sequenceName);
			Query query = manager.createNativeQuery("select nextval('" + sequenceName + "')");
			Number number = (Number)query.getSingleResult();
			return number.longValue();
		} else if (dialect.indexOf("ORACLE") > -1){
			checkSequenceName(sequenceName);
			Query query = manager.createNativeQuery("select " + sequenceName + ".nextval from dual");
			Number number = (Number)query.getSingleResult();
			return number.longValue();
		}

		throw new RuntimeException("Unknown database");
	}

	/**
	 * имя последовательности подставляется в SQL текстом, поэтому допускаем только символы идентификатора
	 * @param sequenceName
	 */
	private static void checkSequenceName(String sequenceName) {
		// For example, my_schema.order_seq passes, while a name with an apostrophe, space or
		// semicolon is rejected.
		if (sequenceName == null || !sequenceName.matches("[\\w$#.\"]+")) {
			throw new IllegalArgumentException("Invalid sequence name: " + sequenceName);
		}
	}

	/**
	 * создаем прокси для DataManager
	 * @return
	 */
	static DataManager getDataManager(EntityManager manager, DataManagerListener listener) {
		try {
			DataManagerBody body = new DataManagerBody(manager, listener);
			DataManager instance = Reflection.getWrapper(body, DataManager.class, manager);
			body.instance = instance;
			return instance;

		} catch (Exception e) {
			throw new RuntimeException("Can't create proxy:" + e, e);
		}
	}

}
