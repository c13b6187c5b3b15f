package com.altevel.utils.jpa;

import com.altevel.data.Page;
import com.altevel.data.PageInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Данный интерфейс дополняет к методам Query свои методы
 * и служебные методы для использования интегрированого обработчика <br>
 * Данный интерфейс является базовым для реализации оболочки (wrapper) <br>
 *<em>Наследник от javax.persistence.Query</em>
 */
public interface DataQuery extends Query {
	/**
	 * Interface fields are implicitly public static final, so this one logger is shared by all
	 * implementations.
	 */
	static final Logger logger = LoggerFactory.getLogger(DataQuery.class);

	/**
	 * Функция возвращяет исходный Query, обернутый данным DataQuery
	 *
	 * @return
	 */
	Query getUnWrapQuery();

	/**
	 * Функция выполняет запрос и возвращает результат
	 *
	 * @return
	 */
	<X> List<X> getResult();

	/**
	 * Функция выполняет запрос и устанавливает результат требуемого типа
	 *
	 * @param resultClass
	 * @return
	 */
	<X> List<X> getResult(Class<X> resultClass);

	/**
	 * Функция выполняет разбитый на страницы запрос и возвращает результат
	 *
	 * @param pageInfo
	 * @return
	 */
	<X> Page<X> getResult(PageInfo pageInfo);

	/**
	 * Функция выполняет разбитый на страницы запрос и устанавливает результат требуемого типа
	 *
	 * @param pageInfo
	 * @param resultClass
	 * @return
	 */
	<X> Page<X> getResult(PageInfo pageInfo, Class<X> resultClass);

	/**
	 * Функция выполняет запрос и возвращает единичный результат
	 *
	 * @return
	 */
	<X> X getSingle();

	/**
	 * Функция выполняет запрос и устанавливает результат требуемого типа
	 *
	 * @return
	 */
	<X> X getSingle(Class<X> resultClass);

	/**
	 * Функция выполняет Native SQL запрос и получает коллекцию значений
	 *
	 * @return Iterator<Map<String,Object>>
	 */
	Iterator<Map<String, Object>> getNativeResult(String ... fields);

	/**
	 * These overrides narrow the return type to DataQuery, so a chain such as setParameter("id",
	 * 1).setMaxResults(10).getResult() keeps access to the added methods.
	 */
	public DataQuery setMaxResults(int maxResult);

	public DataQuery setFirstResult(int startPosition);

	/**
	 * Установить hint
	 *
	 * @param hintName
	 * @param value
	 */
	public DataQuery setHint(String hintName, Object value);

	/**
	 * Named and positional forms both return DataQuery; the Date and Calendar forms take a
	 * TemporalType choosing date, time or timestamp binding.
	 */
	public DataQuery setParameter(String name, Object value);

	public DataQuery setParameter(String name, Date value, TemporalType temporalType);

	public DataQuery setParameter(String name, Calendar value, TemporalType temporalType);

	public DataQuery setParameter(int position, Object value);

	public DataQuery setParameter(int position, Date value, TemporalType temporalType);

	public DataQuery setParameter(int position, Calendar value, TemporalType temporalType);

	public DataQuery setFlushMode(FlushModeType flushMode);
	
	/**
	 * Функция устанавливает значение параметра для выражения like
	 * @param name - наименование параметра
	 * @param value - например текст "abcd"
	 * @return
	 */
	public DataQuery setLike(String name, String value);

	/**
	 * Функция устанавливает значение параметра для выражения like
	 * @param name - наименование параметра
	 * @param value - например текст "abcd"
	 * @return
	 */
	public DataQuery setLikeUpper(String name, String value);

	/**
	 * Функция устанавливает значение параметра для выражения like
	 * @param name - наименование параметра
	 * @param value - например текст "abcd"
	 * @return
	 */
	public DataQuery setLikeBoth(String name, String value);

	/**
	 * Функция устанавливает значение параметра для выражения like
	 * @param name - наименование параметра
	 * @param value - например текст "abcd"
	 * @return
	 */
	public DataQuery setLikeUpperBoth(String name, String value);
}
