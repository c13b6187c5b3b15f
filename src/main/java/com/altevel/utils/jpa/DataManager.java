package com.altevel.utils.jpa;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Данный интерфейс дополняет к методам EntityManager, свои методы + методы
 * извлечения DataQuery.<br> Экземпляром данного интерфейса является экземпляр
 * EntityManager инициализированый функцией DataManagerBody.getDataManager() +
 * внедренный обработчик вызова методов, возвращающих DataQuery
 */
public interface DataManager extends EntityManager {
	/**
	 * Interface fields are implicitly public static final, so this logger is shared by every
	 * implementation; DataManagerBody logs PERSIST and MERGE to it when UPDATE_DEBUG is set.
	 * DataManagerBody, which getDataManager wraps, implements the added methods: commit rolls back
	 * a rollback-only transaction, and next works only for PostgreSQL or Oracle dialects.
	 */
	static final Logger logger = LoggerFactory.getLogger(DataManager.class);

	/**
	 * Создание интегрированного DataQuery из EntityManager.createQuery(String
	 * queryString)
	 *
	 * @param queryString
	 * @return
	 */
	DataQuery createQuery(String queryString);

	/**
	 * Создание интегрированного DataQuery из EntityManager.createNamedQuery(
	 * String queryName)
	 *
	 * @param queryName
	 * @return
	 */
	DataQuery createNamedQuery(String queryName);

	/**
	 * Создание интегрированного DataQuery из EntityManager.createNativeQuery
	 * (String sqlString)
	 *
	 * @param sqlString
	 * @return
	 */
	DataQuery createNativeQuery(String sqlString);

	/**
	 * Создание интегрированного DataQuery из EntityManager.createNativeQuery
	 * (String sqlString, Class resultClass)
	 *
	 * @param sqlString
	 * @param resultClass
	 * @return
	 */
	DataQuery createNativeQuery(String sqlString, Class resultClass);

	/**
	 * Создание интегрированного DataQuery из EntityManager.createNativeQuery
	 * (String sqlString, String resultSetMapping)
	 *
	 * @param sqlString
	 * @param resultSetMapping
	 * @return
	 */
	DataQuery createNativeQuery(String sqlString, String resultSetMapping);

	/**
	 *  метод полной выборки таблицы
	 * @param className
	 * @return
	 */
	<X> List<X> getList(Class<X> className);

	/**
	 * метод удаления записи по идентификатору
	 * @param entityName
	 * @param key
	 */
	<T> void remove(Class<T> entityName, Object key);

	/**
	 * Функция стартует транзакцию
	 */
	void begin();

	/**
	 *  Функция комитит транзакцию
	 */
	void commit();

	/**
	 *  Функция откатывает транзакцию
	 */
	void rollback();

	/**
	 *  Функция закрытия DataManager с возможностью коммита
	 * @param commit
	 */
	void close(boolean commit);

	/**
	 *  метод возвращяющий идентификатор из последовательности
	 * @param sequenceName
	 * @return
	 */
	@Deprecated
	long next(String sequenceName);
}
