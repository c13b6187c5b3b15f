/*
 * Wraps a callable statement with Oracle STRUCT, ARRAY and REF CURSOR handling on top of the SQL
 * base class. The execute factories parse the query, optionally append a checked ORDER BY clause
 * and prepare a callable statement. Mapped objects are converted through OracleConvert, using the
 * statement's own connection, before binding. Values addressed by key live in the inherited values
 * map, and their position field selects the parameter to read. A position of 0 makes a keyed read
 * return null.
 */
package com.altevel.sql.oracle;

import com.altevel.data.Order;
import com.altevel.sql.SQL;
import com.altevel.sql.SQLName;
import com.altevel.sql.oracle.convert.OracleConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class Oracle extends SQL implements OracleStatement {

	/**
	 * Either a letter followed by letters, digits, _, $ or #, or any double-quoted text without
	 * inner quotes.
	 */
	private static final String IDENTIFIER = "(?:[\\p{L}][\\p{L}\\p{N}_$#]*|\"[^\"]+\")";
	/**
	 * Accepts a column position such as 2, or a dotted identifier chain such as t."Name". Text
	 * with spaces, commas or parentheses fails, so only these forms reach the ORDER BY clause.
	 */
	private static final Pattern ORDER_COLUMN = Pattern.compile("\\d+|" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*");

	/**
	 * Rejects null and any non-matching text with SQLException. For example, "name desc" fails
	 * because of the space.
	 */
	private static String orderColumn(String column) throws SQLException {
		if (column == null || !ORDER_COLUMN.matcher(column).matches())
			throw new SQLException("Invalid order column: " + column);
		return column;
	}

	/**
	 * SQLName takes precedence over OraName, and the result is the empty string when neither
	 * annotation is present.
	 */
	public static <V extends OraObject> String getOraName(Class<V> clazz) {
		OraName ora = clazz.getAnnotation(OraName.class);
		SQLName sql = clazz.getAnnotation(SQLName.class);
		return sql == null ? ora == null ? "" : ora.value() : sql.value();
	}

	/**
	 * Any exception from the converter, checked or not, comes back wrapped in SQLException. The
	 * same holds for the other three conversions below.
	 */
	public static STRUCT convert(OraStruct object, Connection con) throws SQLException {
		try {
			logger.debug("convert " + object + " to STRUCT");
			return OracleConvert.getInstance().convert(object, con);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public static ARRAY convert(OraArray array, Connection con) throws SQLException {
		try {
			logger.debug("convert " + array + " to ARRAY");
			return OracleConvert.getInstance().convert(array, con);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public static <T extends OraStruct> T convert(STRUCT struct, Class<T> clazz, Connection con) throws SQLException {
		try {
			return OracleConvert.getInstance().convert(struct, clazz, con);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public static <T extends OraArray> T convert(ARRAY array, Class<T> clazz, Connection con) throws SQLException {
		try {
			return OracleConvert.getInstance().convert(array, clazz, con);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

    /**
     * Orders (name, ASC) and (2, DESC) append " order by name asc, 2 desc". Any type other than
     * ASC becomes desc, and a null column throws. prepareCall is needed because getStatement casts
     * to a callable statement.
     */
    public static OracleStatement execute(Connection con, String query, Order... orders) throws SQLException {
        SQLDescription description = SQL.getDescription(query);
        PreparedStatement statement;
        if(orders.length > 0) {
    		StringBuilder orderBy = new StringBuilder();
    		for (Order order : orders) {
    			if (orderBy.length() > 0)
    				orderBy.append(", ");
    			orderBy.append(orderColumn(order.getColumn() == null ? null : order.getColumn().toString())).append(' ');
    			orderBy.append(order.getType() == Order.Type.ASC ? "asc" : "desc");
    		}
            statement = con.prepareCall(description.sql + " order by " + orderBy);
        } else
            statement = con.prepareCall(description.sql);
		return new Oracle(statement, description);
	}

    /**
     * Same as the factory above, but passes the result set type and concurrency to prepareCall.
     */
    public static OracleStatement execute(Connection con, String query, int resultSetType, int resultSetConcurrency, Order... orders) throws SQLException {
        SQLDescription description = SQL.getDescription(query);
        PreparedStatement statement;

        if(orders.length > 0) {
    		StringBuilder orderBy = new StringBuilder();
    		for (Order order : orders) {
    			if (orderBy.length() > 0)
    				orderBy.append(", ");
    			orderBy.append(orderColumn(order.getColumn() == null ? null : order.getColumn().toString())).append(' ');
    			orderBy.append(order.getType() == Order.Type.ASC ? "asc" : "desc");
    		}
            statement = con.prepareCall(description.sql + " order by " + orderBy, resultSetType, resultSetConcurrency);
        } else
            statement = con.prepareCall(description.sql, resultSetType, resultSetConcurrency);

		return new Oracle(statement, description);
	}
    

    protected Oracle(PreparedStatement ps, SQLDescription desc) {
    	super(ps, desc);
    }
    
	/**
	 * Tries the base class first. If it reports the value as unhandled, binds STRUCT or ARRAY
	 * codes here and binds nothing for other codes. It still returns false in that path, so the
	 * result only reports whether the base class handled the value.
	 */
	@Override
	protected boolean setValue(int index, int type, Object value) throws SQLException {
		if (!super.setValue(index, type, value)) {
			switch (type) {
				case OracleTypes.STRUCT :
					getStatement().setSTRUCT(index, (STRUCT) value);
					break;
				case OracleTypes.ARRAY :
					getStatement().setARRAY(index, (ARRAY) value);
					break;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Throws ClassCastException if the wrapped statement is not an Oracle callable statement.
	 */
	public OracleCallableStatement getStatement() {
		return (OracleCallableStatement)super.getStatement();
	}

	@Override
	public ResultSet getCursor(int index) throws SQLException {
		return ((OracleCallableStatement) ps).getCursor(index);
	}

	/**
	 * Returns null when the key is unknown or has no assigned position. Otherwise it reads the
	 * cursor at that position.
	 */
	@Override
	public ResultSet getCursor(String key) throws SQLException {
		SQL.Value value = values.get(key);
		return value == null || value.setted == 0 ? null : getCursor(value.setted);
	}
	
	/**
	 * Maps each row of the REF CURSOR to the class through the inherited getList.
	 */
	@Override
	public <X> List<X> getCursor(int index, Class<X> clazz) throws Exception {
		return getList(getCursor(index), clazz);
	}

	@Override
	public <X> List<X> getCursor(String key, Class<X> clazz) throws Exception {
		return getList(getCursor(key), clazz);
	}
	
	/**
	 * Null binds SQL null through the Object overload. Structs and arrays are converted with the
	 * statement's connection, and any other OraObject throws.
	 */
	@Override
	public void set(int index, OraObject object) throws SQLException {
		if (object == null)
			set(index, (Object)null);
		else if (object instanceof OraStruct)
			set(index, convert((OraStruct)object, ps.getConnection()));
		else if (object instanceof OraArray)
			set(index, convert((OraArray)object, ps.getConnection()));
		else throw new RuntimeException("Object is not OraStruct and OraArray");
	}


	@Override
	public void set(int index, STRUCT struct) throws SQLException {
		super.setVal(index, OracleTypes.STRUCT, struct);
	}

	@Override
	public void set(int index, ARRAY array) throws SQLException {
		super.setVal(index, OracleTypes.ARRAY, array);
	}

	/**
	 * Only stores an input entry under the key, and binds nothing at this point.
	 */
	@Override
	public void set(String key, STRUCT struct) throws SQLException {
		values.put(key, new Value(false, OracleTypes.STRUCT, struct));
	}

	@Override
	public void set(String key, ARRAY array) throws SQLException {
		values.put(key, new Value(false, OracleTypes.ARRAY, array));
	}

	@Override
	public void put(OraObject object) throws SQLException {
		set(index, object);
	}

	/**
	 * Null removes the key rather than storing a null value. Conversion happens immediately, when
	 * this method is called.
	 */
	@Override
	public void set(String key, OraObject object) throws SQLException {
		if (object == null)
			values.remove(key);
		else if (object instanceof OraStruct)
			values.put(key, new Value(false, OracleTypes.STRUCT, convert((OraStruct)object, ps.getConnection())));
		else if (object instanceof OraArray)
			values.put(key, new Value(false, OracleTypes.ARRAY, convert((OraArray)object, ps.getConnection())));
		else throw new RuntimeException("Object is not OraStruct and OraArray");
	}
	
	/**
	 * Queues an output entry carrying the type name, which may be empty when the class has no
	 * annotation. Classes that are neither struct nor array register nothing.
	 */
	@Override
	public <V extends OraObject> void reg(String key, Class<V> clazz) throws SQLException {
			if (OraStruct.class.isAssignableFrom(clazz))
				out(key, new Value(true, OracleTypes.STRUCT, getOraName(clazz)));
			else if (OraArray.class.isAssignableFrom(clazz))
				out(key, new Value(true, OracleTypes.ARRAY, getOraName(clazz)));
	}

	/**
	 * Unlike the keyed version, it needs a SQLName or OraName annotation and throws for classes of
	 * neither kind. Struct is checked before array.
	 */
	@Override
	public <V extends OraObject> void reg(int index, Class<V> clazz) throws SQLException {
		OraName ora = clazz.getAnnotation(OraName.class);
		SQLName sql = clazz.getAnnotation(SQLName.class);
		
		if (sql == null && ora == null)
			throw new RuntimeException("Class \"" + clazz.getName() + "\" must have annotation OraName");
		
		if (OraStruct.class.isAssignableFrom(clazz)) {
			super.reg(index, OracleTypes.STRUCT, sql == null ? ora.value() : sql.value());
			return;
		}

		if (OraArray.class.isAssignableFrom(clazz)) {
			super.reg(index, OracleTypes.ARRAY, sql == null ? ora.value() : sql.value());
			return;
		}
		
		throw new RuntimeException("Class \"" + clazz + "\" is not extends OraStruct and OraArray");
	}
	
	@Override
	public STRUCT getSTRUCT(int index) throws SQLException {
		return getStatement().getSTRUCT(index);
	}

	@Override
	public ARRAY getARRAY(int index) throws SQLException {
		return getStatement().getARRAY(index);
	}

	@Override
	public STRUCT getSTRUCT(String key) throws SQLException {
		Value value = values.get(key);
		return value == null || value.setted == 0 ? null : getSTRUCT(value.setted);
	}

	@Override
	public ARRAY getARRAY(String key) throws SQLException {
		Value value = values.get(key);
		return value == null || value.setted == 0 ? null : getARRAY(value.setted);
	}

	/**
	 * Reads the raw driver value and converts it. The raw Class cast lets one clazz satisfy both
	 * converter signatures.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <V extends OraObject> V getOraObject(int index, Class<V> clazz) throws SQLException {
		if (OraStruct.class.isAssignableFrom(clazz))
			return (V) convert(getSTRUCT(index), (Class) clazz, ps.getConnection());

		if (OraArray.class.isAssignableFrom(clazz))
			return (V) convert(getARRAY(index), (Class) clazz, ps.getConnection());
		
		throw new RuntimeException("Class \"" + clazz + "\" is not extends OraStruct and OraArray");
	}

	@Override
	public <V extends OraObject> V getOraObject(String key, Class<V> clazz) throws SQLException {
		Value value = values.get(key);
		return value == null || value.setted == 0 ? null : getOraObject(value.setted, clazz);
	}
	
	/**
	 * Routes OraObject classes to getOraObject, and all other classes to the base class.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <V> V get(int index, Class<V> clazz) throws Exception {
		if (OraObject.class.isAssignableFrom(clazz))
			return (V) getOraObject(index, (Class) clazz);
		
		return super.get(index, clazz);
	}
	
	@Override
	public <X> X get(String key, Class<X> clazz) throws Exception {
		Value value = values.get(key);
		return value == null || value.setted == 0 ? null : get(value.setted, clazz);
	}
}
