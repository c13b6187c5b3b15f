package com.altevel.sql;

import com.altevel.utils.ClassField;
import com.altevel.utils.ReflectAPI;
import com.altevel.utils.Utils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQL implements SQLStatement {
	//--- static API = SQL Utils
	protected static final Logger logger = LoggerFactory.getLogger(SQL.class);
	private static final String chars = "0123456789_abcdefghijklmnopqrstuvwxyz";

	private final static Map<String, SQLDescription> descriptors = new ConcurrentHashMap<String, SQLDescription>();
	private final static Map<Class, Map<String, ClassField>> objects = new ConcurrentHashMap<Class, Map<String, ClassField>>();
	private static String toSQL(String javaName) {
		StringBuilder str = new StringBuilder();
		for(int i=0;i<javaName.length();i++) {
			char c = Character.toUpperCase(javaName.charAt(i));
			if (javaName.charAt(i)==c) {
				str.append("_");
			}
			str.append(c);
		}
		return str.toString();
	}

	public static <T> T getRow(ResultSet rs, Class<T> clazz) throws SQLException {
		Map<String, ClassField> descriptor = objects.get(clazz);
		if (descriptor==null) {
			descriptor = new HashMap<String, ClassField>();
			for(ClassField field : ReflectAPI.getClassFields(clazz)) {
				SQLName sql = field.getAnnotation(SQLName.class);
				if (sql==null && !field.isFieldAccess()) {
					try {
						Field reflect = clazz.getDeclaredField(field.getName());
						sql = reflect.getAnnotation(SQLName.class);
					} catch(NoSuchFieldException e) {
					}
				}
				String fieldName = sql==null ? toSQL(field.getName()) : sql.value().toUpperCase();
				descriptor.put(fieldName, field);
			}
			objects.put(clazz, descriptor);
		}
		
		ResultSetMetaData meta = rs.getMetaData();
		try {
			T obj = clazz.newInstance();
			for(int i=1;i<=meta.getColumnCount();i++) {
				ClassField field = descriptor.get(meta.getColumnName(i).toUpperCase());
				if (field!=null) {
					field.setValue(obj, rs.getObject(i));
				}
			}
			return obj;
		} catch(Exception e) {
			logger.warn("Error of create sql object:"+e, e);
		}
		return null;
	}

	public static <T> List<T> getList(ResultSet rs, Class<T> clazz) throws SQLException {
		return getList(rs, clazz, 0, 0);
	}

	public static <T> List<T> getList(ResultSet rs, Class<T> clazz, int begin, int count) throws SQLException {
		for (int pos=0; pos<begin && rs.next(); pos++) {
		}
		List<T> list = new ArrayList<T>();
		while ( (count==0 || list.size()<count) && rs.next()) {
			list.add(getRow(rs, clazz));
		}
		return list;
	}

	protected static SQLDescription getDescription(String query) {
		if (query==null) {
			throw new NullPointerException("Query is null");
		}
		String sql = query.toLowerCase();
		sql = sql.replaceAll("\\::", "\u0000\u0000");
		SQLDescription desc = descriptors.get(query);
		if (desc==null) {
			List<String> parameters = new ArrayList<String>();
			StringBuilder str = new StringBuilder();
			StringBuilder p = null;
			boolean indexes = false;
			boolean names = false;
			for (int i=0;i<sql.length();i++) {
				if (sql.charAt(i)==':') {
					if (indexes) {
						throw new RuntimeException("parameter names or ? supported");
					}
					names = true;
					p = new StringBuilder();
					str.append('?');
				} else
				if (sql.charAt(i)=='?') {
					if (names) {
						throw new RuntimeException("parameter names or ? supported");
					}
					indexes = true;
					str.append('?');
				} else
				if (chars.indexOf(sql.charAt(i))>-1) {
					if (p!=null) {
						p.append(query.charAt(i));
					} else {
						str.append(query.charAt(i));
					}
				} else {
					if (p!=null) {
						parameters.add(p.toString());
						p = null;
					}
					if (sql.charAt(i)==0) {
						if (sql.charAt(i+1)!=0) {
							str.append(':');
						}
					} else {
						str.append(query.charAt(i));
					}
				}
			}
			if (p!=null) {
				parameters.add(p.toString());
			}
			desc = new SQLDescription(query, str.toString(), names, parameters);
			descriptors.put(query, desc);
		}
		return desc;
	}
	public static SQLStatement prepare(Connection con, String query) throws SQLException {
		SQLDescription description = getDescription(query);
		PreparedStatement ps = con.prepareStatement(description.sql);
		return new SQL(ps, description);
	}
	public static SQLStatement prepare(Connection con, String query, int resultSetType, int resultSetConcurrency) throws SQLException {
		SQLDescription description = getDescription(query);
		PreparedStatement cs = con.prepareStatement(description.sql, resultSetType, resultSetConcurrency);
		return new SQL(cs, description);
	}

	public static SQLStatement call(Connection con, String query) throws SQLException {
		SQLDescription description = getDescription(query);
		PreparedStatement ps = con.prepareCall(description.sql);
		return new SQL(ps, description);
	}
	public static SQLStatement call(Connection con, String query, int resultSetType, int resultSetConcurrency) throws SQLException {
		SQLDescription description = getDescription(query);
		PreparedStatement cs = con.prepareCall(description.sql, resultSetType, resultSetConcurrency);
		return new SQL(cs, description);
	}
	//--- end static api
	
	protected static class SQLDescription {
		public final String sql;
		public final String debugSQL;
		public final boolean useNames;
		public final String[] parameters;

		/** Looks ahead for an even number of quotes to the end: the match stands outside literals. */
		private static final String OUTSIDE_LITERALS = "(?=(?:[^']*+'[^']*+')*+[^']*+$)";

		private SQLDescription(String debugSQL, String sql, boolean useNames, List<String> parameters) {
			this.debugSQL = debugSQL.trim();
			// Blanks outside quoted literals shrink to one space, or to one line break where they
			// hold one, so that a line comment still ends at its line.
			sql = sql.replaceAll("\\s*\n\\s*" + OUTSIDE_LITERALS, "\n");
			sql = sql.replaceAll("[ \\t\\r]+" + OUTSIDE_LITERALS, " ");
			this.sql = sql.trim();
			this.useNames = useNames;
			this.parameters = parameters.toArray(new String[parameters.size()]);
			if (logger.isDebugEnabled()) {
				if (useNames) {
					logger.debug("Created named query with sql \"{}\" and parameters \"{}\"", this.sql, Arrays.toString(this.parameters));
				} else {
					logger.debug("Created not named query with sql \"{}\"", this.sql);
				}
			}
		}
	}
	protected static class Value {
		public final boolean out;
		public final int type;
		public final Object value;
		public int setted;
		public Value in; // the IN side of an IN OUT parameter
	
		public Value(boolean out, int type, Object value) {
			this.out = out;
			this.type = type;
			this.value = value;
		}

		@Override
		public String toString() {
			return "{"+type+", "+value+"}";
		}
	}
	protected Map<String, Value> values = new HashMap<String, Value>();
	protected final StringBuilder debug;

	protected final PreparedStatement ps;
	protected final SQLDescription desc;
	protected int index; // for set(value), put(value), next parameter index

	protected SQL(PreparedStatement ps, SQLDescription desc) {
		this.ps = ps;
		this.desc = desc;
		this.index = 1;
		if (logger.isDebugEnabled()) {
			debug = new StringBuilder();
			debug.append("SQL Execute: ").append(desc.debugSQL).append("\n");
		} else {
			debug = null;
		}
	}
	@Override
	public PreparedStatement getStatement() {
		return ps;
	}
	private void set(String key, int type, Object value) throws SQLException {
		if (!desc.useNames) {
			throw new RuntimeException("Not named query: use set(int index, ...) or put");
		}
		if (values==null) {
			values = new HashMap<String, Value>();
		}
		values.put(key, new Value(false, type, value));
	}
	@Override
	public void setNull(String key, int type) throws SQLException {
		values.put(key, new Value(false, type, null));
	}
	
	protected boolean setValue(int index, int type, Object value) throws SQLException {
		return false;
	}

	protected final void setVal(int index, int type, Object value) throws SQLException {
		if (debug!=null) {
			debug.append("\tset [").append(index).append("] ");
			switch(type) {
			case Types.INTEGER: debug.append("integer: "); break;
			case Types.DOUBLE: debug.append("double: "); break;
			case Types.VARCHAR: debug.append("string: "); break;
			case Types.TIMESTAMP: debug.append("timestamp: "); break;
			case Types.JAVA_OBJECT: debug.append("object: "); break;
			}
			debug.append(value).append("\n");
		}
		if (value==null) {
			if (type==Types.JAVA_OBJECT) ps.setObject(index, null);
			else ps.setNull(index, type);
		} else {
			switch(type) {
			case Types.INTEGER: ps.setLong(index, ((Number)value).longValue()); break;
			case Types.DOUBLE: ps.setDouble(index, ((Number)value).doubleValue()); break;
			case Types.VARCHAR:
				if (Utils.empty((String) value)) {
					ps.setNull(index, Types.VARCHAR);
				} else {
					ps.setString(index, value.toString());
				}
				break;
			case Types.TIMESTAMP: ps.setTimestamp(index, (Timestamp)value);break;
			case Types.JAVA_OBJECT: ps.setObject(index, value);break;
			default:
				setValue(index, type, value);
				break;
			}
		}
		this.index = index+1;
	}
	@Override
	public void setNull(int index, int type) throws SQLException {
		this.index = index+1;
		if (debug!=null) {
			debug.append("\tset [").append(index).append("] ");
			switch(type) {
			case Types.INTEGER: debug.append("integer: "); break;
			case Types.DOUBLE: debug.append("double: "); break;
			case Types.VARCHAR: debug.append("string: "); break;
			case Types.TIMESTAMP: debug.append("timestamp: "); break;
			case Types.JAVA_OBJECT: debug.append("object: "); break;
			}
			debug.append("null\n");
		}
		ps.setNull(index, type);
	}
	@Override
	public void set(int index, long value) throws SQLException {
		setVal(index, Types.INTEGER, value);
	}
	@Override
	public void set(int index, long value, long nil) throws SQLException {
		setVal(index, Types.INTEGER, value==nil ? null : value);
	}
	@Override
	public void set(int index, double value) throws SQLException {
		setVal(index, Types.DOUBLE, value);
	}
	@Override
	public void set(int index, double value, double nil) throws SQLException {
		setVal(index, Types.DOUBLE, value==nil ? null : value);
	}
	@Override
	public void set(int index, String value) throws SQLException {
		setVal(index, Types.VARCHAR, value);
	}
	@Override
	public void set(int index, Timestamp value) throws SQLException {
		setVal(index, Types.TIMESTAMP, value);
	}
	@Override
	public void set(int index, Number value) throws SQLException {
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			setVal(index, Types.DOUBLE, value);
		} else {
			setVal(index, Types.INTEGER, value);
		}
	}
	@Override
	public void set(int index, Object value) throws SQLException {
		if (value!=null && value instanceof Date) {
			set(index, new Timestamp(((Date)value).getTime()));
		} else {
			setVal(index, Types.JAVA_OBJECT, value);
		}
	}
	@Override
	public void put(long value) throws SQLException {
		set(index, value);
	}
	@Override
	public void put(long value, long nil) throws SQLException {
		set(index, value, nil);
	}
	@Override
	public void put(double value) throws SQLException {
		set(index, value);
	}
	@Override
	public void put(double value, double nil) throws SQLException {
		set(index, value, nil);
	}
	@Override
	public void put(String value) throws SQLException {
		set(index, value);
	}
	@Override
	public void put(Timestamp value) throws SQLException {
		set(index, value);
	}
	@Override
	public void put(Object value) throws SQLException {
		set(index, value);
	}
	@Override
	public void putNull(int type) throws SQLException {
		setNull(index, type);
	}

	@Override
	public void set(String key, long value) throws SQLException {
		set(key, Types.INTEGER, Long.valueOf(value));
	}
	@Override
	public void set(String key, long value, long nil) throws SQLException {
		set(key, Types.INTEGER, value==nil ? null : value);
	}
	@Override
	public void set(String key, double value) throws SQLException {
		set(key, Types.DOUBLE, Double.valueOf(value));
	}
	@Override
	public void set(String key, double value, double nil) throws SQLException {
		set(key, Types.DOUBLE, value==nil ? null : value);
	}
	@Override
	public void set(String key, String value) throws SQLException {
		set(key, Types.VARCHAR, value);
	}
	@Override
	public void setString(String key, String value) throws SQLException {
		set(key, Types.VARCHAR, value);
	}
	@Override
	public void set(String key, Timestamp value) throws SQLException {
		set(key, Types.TIMESTAMP, value);
	}
	@Override
	public void setTimestamp(String key, Timestamp value) throws SQLException {
		set(key, Types.TIMESTAMP, value);
	}
	@Override
	public void set(String key, Number value) throws SQLException {
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			set(key, Types.DOUBLE, value);
		} else {
			set(key, Types.INTEGER, value);
		}
	}
	@Override
	public void setNumber(String key, Number value) throws SQLException {
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			set(key, Types.DOUBLE, value);
		} else {
			set(key, Types.INTEGER, value);
		}
	}
	@Override
	public void set(String key, Object value) throws SQLException {
		if (value!=null && value instanceof Date) {
			set(key, new Timestamp(((Date)value).getTime()));
		} else {
			set(key, Types.JAVA_OBJECT, value);
		}
	}

	@Override
	public void reg(int index, int type) throws SQLException {
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		((CallableStatement)ps).registerOutParameter(index, type);
		this.index = index+1;
	}
	@Override
	public void reg(int index, int type, String typeName) throws SQLException {
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		((CallableStatement)ps).registerOutParameter(index, type, typeName);
		this.index = index+1;
	}
	@Override
	public void reg(int type) throws SQLException {
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		((CallableStatement)ps).registerOutParameter(index, type);
		index++;
	}
	@Override
	public void reg(int type, String typeName) throws SQLException {
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		((CallableStatement)ps).registerOutParameter(index, type, typeName);
		index++;
	}
	@Override
	public void reg(String key, int type) throws SQLException {
		if (!desc.useNames) {
			throw new RuntimeException("Not named query: use set(int index, ...) or put");
		}
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		out(key, new Value(true, type, null));
	}
	@Override
	public void reg(String key, int type, String typeName) throws SQLException {
		if (!desc.useNames) {
			throw new RuntimeException("Not named query: use set(int index, ...) or put");
		}
		if (!(ps instanceof CallableStatement)) {
			throw new RuntimeException("Use call method for CallableStatement call");
		}
		out(key, new Value(true, type, typeName));
	}

	/** Registers an OUT parameter, keeping the value set before under the same name as its IN side. */
	protected void out(String key, Value value) {
		Value in = values.put(key, value);
		if (in!=null && !in.out) value.in = in;
	}

	@Override
	public boolean execute() throws SQLException {
		SQLException e = null;
		long start = System.currentTimeMillis();
		boolean result = false;
		try {
			if (debug!=null && values!=null) {
				debug.append(values).append("\n");
			}
			if (desc.useNames) {
				if (values!=null) for (Value value : values.values()) value.setted = 0;
				for(int i=0;i<desc.parameters.length;i++) {
					Value value = values==null? null : values.get(desc.parameters[i]);
					if (value!=null && value.out) {
						if (value.setted!=0) {
							throw new RuntimeException("Named out parameter must be one time in query");
						}
						value.setted = i+1;
						if (value.in!=null) setVal(i+1, value.in.type, value.in.value);
						if (value.value==null) reg(i+1, value.type);
						else reg(i+1, value.type, value.value.toString());
					} else
					if (value==null) {
						ps.setObject(i+1, null);
					} else
					if (value.value==null) {
						ps.setNull(i+1, value.type);
					} else {
						setVal(i+1, value.type, value.value);
					}
				}
				if (debug!=null && values!=null) {
					for(String key : values.keySet()) {
						debug.append("\t").append(key).append("=").append(values.get(key).value).append("\n");
					}
				}
			}
			result = ps.execute();
		} catch (SQLException er) {
			e = er;
		}
		long time = System.currentTimeMillis()-start;
		if (debug!=null) {
			debug.append(" for time=").append(time);
			if (e==null) {
				debug.append("\tSuccess");
			} else {
				debug.append("\tError:").append(e);
			}
			logger.debug(debug.toString());
		}
		if (e!=null) {
			throw e;
		}
		return result;
	}
	@Override
	public ResultSet executeQuery() throws SQLException {
		execute();
		return getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return ps.getUpdateCount();
	}
	@Override
	public ResultSet getResultSet() throws SQLException {
		return ps.getResultSet();
	}
	@Override
	public void close() throws SQLException {
		ps.close();
	}

	@Override
	public int getInt(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getInt(index);
		}
		return 0;
	}
	@Override
	public long getLong(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getLong(index);
		}
		return 0;
	}
	@Override
	public double getDouble(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getDouble(index);
		}
		return 0;
	}
	@Override
	public String getString(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getString(index);
		}
		return null;
	}
	@Override
	public Timestamp getTimestamp(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getTimestamp(index);
		}
		return null;
	}
	@Override
	public Object getObject(int index) throws SQLException {
		if (ps instanceof CallableStatement) {
			return ((CallableStatement)ps).getObject(index);
		}
		return null;
	}
	@Override
	public <V> V get(int index, Class<V> clazz) throws Exception {
		Object object = getObject(index);
		if (object==null) {
			return null;
		}
		return (V) ReflectAPI.valueOf(object, clazz);
	}

	@Override
	public int getInt(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getInt(value.setted);
		}
		return 0;
	}
	@Override
	public long getLong(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getLong(value.setted);
		}
		return 0;
	}
	@Override
	public double getDouble(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getDouble(value.setted);
		}
		return 0;
	}
	@Override
	public String getString(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getString(value.setted);
		}
		return null;
	}
	@Override
	public Timestamp getTimestamp(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getTimestamp(value.setted);
		}
		return null;
	}
	@Override
	public Object getObject(String key) throws SQLException {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return getObject(value.setted);
		}
		return null;
	}
	@Override
	public <X> X get(String key, Class<X> clazz) throws Exception {
		Value value = values.get(key);
		if (value!=null && value.setted!=0) {
			return get(value.setted, clazz);
		}
		return null;
	}
}
