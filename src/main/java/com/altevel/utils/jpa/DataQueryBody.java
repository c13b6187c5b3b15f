/*
 * Wraps a JPA Query as the body behind a DataQuery proxy. getDataQuery builds the body, gets the
 * proxy from Reflection.getWrapper and stores it in instance, so every setter returns that proxy
 * and chained calls go back through it. Result methods end the chain by running the query, logging
 * its SQL and parameters when debugging is on. Some of them slice the result list into a Page. The
 * setLike family turns search text into a LIKE pattern before binding it.
 */
package com.altevel.utils.jpa;

import com.altevel.data.Page;
import com.altevel.data.PageInfo;
import com.altevel.utils.reflect.Reflection;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.TemporalType;

/**
 * Обертка для вызова методов интерфейса DataQuery
 * если создается объект DataQueryBody значит нужно вызвать один из методов,
 * возвращающий результат (getResult, getSingle ...) или setFlushMode
 *
 */
public class DataQueryBody {

    private final Query query;
    private final String sql;

    /**
     * The proxy around this body, assigned in getDataQuery right after the proxy is built and
     * returned by every setter so chained calls stay on the proxy.
     */
    private DataQuery instance;

    private DataQueryBody(Query query, String sql){
        this.query = query;
        this.sql = sql;
    }

    public Query getUnWrapQuery(){
        return query;
    }

    public DataQuery setFlushMode(FlushModeType flushModeType) {
        query.setFlushMode(flushModeType);
        return instance;
    }

    /**
     * When QUERY_DEBUG is set, logs the SQL and then one line per parameter with its bound value,
     * labelled by position for positional parameters and by name otherwise; the query runs after
     * that.
     */
    public <X> List<X>  getResult() {
        if (DataManagerOptions.QUERY_DEBUG){
            StringBuilder sb = new StringBuilder();
            sb.append("SQL: ").append(sql);
            for (Parameter parameter : query.getParameters()) {
                sb.append("\n\t");
                if (parameter.getPosition()!=null){
                    sb.append(parameter.getPosition());
                } else {
                    sb.append(parameter.getName());
                }
                sb.append(": ").append(query.getParameterValue(parameter));
            }
            DataQuery.logger.debug(sb.toString());
        }
        return query.getResultList();
    }

    /**
     * clazz only fixes the element type for the caller; the list is the one getResult() returns.
     */
    public <X> List<X> getResult(Class<X> clazz) {
         return getResult();
    }

    /**
     * Runs the full query and passes the whole list to Page.getPage with pageInfo.
     */
    public <X> Page<X> getResult(PageInfo pageInfo) {
        return Page.getPage(getResult(), pageInfo);
    }

    public <X> Page<X> getResult(PageInfo pageInfo, Class<X> clazz) {
        return Page.getPage(getResult(clazz), pageInfo);
    }

    /**
     * Returns null instead of throwing when no row is found; other exceptions from getSingleResult
     * still propagate.
     */
    public <X> X getSingle() {
        try {
            //noinspection unchecked
            return (X)query.getSingleResult();
        } catch (NoResultException e){
            return null;
        }
    }

    public <X> X getSingle(Class<X> clazz) {
        try {
            return (X)query.getSingleResult();
        } catch (NoResultException e){
            return null;
        }
    }

    public DataQuery setMaxResults(int maxResult) {
        query.setMaxResults(maxResult);
        return instance;
    }

    public DataQuery setFirstResult(int startPosition) {
        query.setFirstResult(startPosition);
        return instance;
    }

    public DataQuery setHint(String hintName, Object value) {
        query.setHint(hintName, value);
        return instance;
    }

    public DataQuery setParameter(String name, Object value) {
        query.setParameter(name, value);
        return instance;
    }

    public DataQuery setParameter(String name, Date value, TemporalType temporalType) {
        query.setParameter(name, value, temporalType);
        return instance;
    }

    public DataQuery setParameter(String name, Calendar value, TemporalType temporalType) {
        query.setParameter(name, value, temporalType);
        return instance;
    }

    public DataQuery setParameter(int position, Object value) {
        query.setParameter(position, value);
        return instance;
    }

    public DataQuery setParameter(int position, Date value, TemporalType temporalType) {
        query.setParameter(position, value, temporalType);
        return instance;
    }

    public DataQuery setParameter(int position, Calendar value, TemporalType temporalType) {
        query.setParameter(position, value, temporalType);
        return instance;
    }

    static DataQuery getDataQuery(Query query, String sql) {
        try {
            DataQueryBody body = new DataQueryBody(query, sql);
            // The body is created first because the proxy wraps it; the proxy is then stored back
            // into the body so setters can return it.
            DataQuery proxy = Reflection.getWrapper(body, DataQuery.class, query);
            body.instance = proxy;
            return proxy;
        } catch (Exception ex){
            throw new RuntimeException("Can't create query proxy:" + ex, ex);
        }
    }

    
    public DataQuery setLike(String name, String value) {
        // Null binds "%", which matches any value; otherwise a trailing % gives a prefix match,
        // e.g. "ab" becomes "ab%".
        return setParameter(name, value==null ? "%" : value+"%");
    }

    
    public DataQuery setLikeUpper(String name, String value) {
        // Upper-cases before building the prefix pattern, e.g. "ab" becomes "AB%"; null still
        // becomes "%".
        return setLike(name, value == null ? null : value.toUpperCase());
    }

    
    public DataQuery setLikeBoth(String name, String value) {
        // Surrounds the text with % for a contains match, e.g. "ab" becomes "%ab%"; null binds
        // "%".
        return setParameter(name, value==null ? "%" : "%"+value+"%");
    }


    
    public DataQuery setLikeUpperBoth(String name, String value) {
        return setLikeBoth(name, value == null ? null : value.toUpperCase());
    }

    /**
     * Runs the query expecting Object[] rows and lazily turns each row into a map keyed by the
     * given names, matched by position: columns[i] names value[i].
     */
    public Iterator<Map<String,Object>> getNativeResult(final String... columns){
        List<Object[]> objects =  query.getResultList();
        final Iterator<Object[]> it = objects.iterator();
        return new Iterator<Map<String, Object>>(){
            public boolean hasNext() {
                return it.hasNext();
            }
            public Map<String, Object> next() {
                Object[] value = it.next();
                Map<String, Object> map = new HashMap<String, Object>();
                for (int i = 0; i < columns.length; i++) {
                    // Null cells get no entry, so map.get returns null both for a null column and
                    // for a missing one.
                    if (value[i]!=null){
                        map.put(columns[i], value[i]);
                    }
                }
                return map;
            }
            public void remove() {
                it.remove();
            }
        };
    }


}
