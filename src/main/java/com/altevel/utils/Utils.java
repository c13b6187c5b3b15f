/*
 * Static helpers shared across the program: they turn command-line arguments into key/value
 * holders, give null-aware string and comparison checks, and compare, look up and sort beans by
 * their fields. They also build SQL ORDER BY text, produce MD5 and Base64 encodings, parse Oracle
 * tnsnames.ora, extend the classpath at runtime and print debug output. No static state is kept.
 * Some methods build on others: getOrderBy uses map and nvl, and getOracleTNS uses readLine and
 * revert.
 */
package com.altevel.utils;

import com.altevel.data.PageInfo;
import com.altevel.data.SortInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.Base64;

@SuppressWarnings("unchecked")
public class Utils {

	/**
	 * Example: -a 12 -more value:[12]
	 */
	public static Properties getRuntimeProperties(String[] args) {
		Properties properties = new Properties();
		// The loop stops one short of the end so args[i + 1] always exists. A trailing flag with
		// no value is ignored, and a value starting with '-' is also read as a key. Example: -a -b
		// 3 gives a=-b and b=3. Each examined argument must be non-empty, since charAt(0) is read.
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].charAt(0) == '-') {
				properties.setProperty(args[i].substring(1), args[i + 1]);
			}
		}
		return properties;
	}

	/**
	 * Example: -a 12 -more value:[12]
	 */
	public static Options getRuntimeOptions(String[] args) {
		Options options = new Options();
		// Same pairing rule as getRuntimeProperties.
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].charAt(0) == '-') {
				options.setOption(args[i].substring(1), args[i + 1]);
			}
		}
		return options;
	}

	public static boolean in(Object obj, Object... list) {
		// A null obj throws instead of returning false; null entries in list never match.
		if (obj == null) {
			throw new NullPointerException();
		}

		for (Object it : list) {
			if (obj.equals(it)) {
				return true;
			}
		}

		return false;
	}

	public static String nvl(String... strings) {
		for (String string : strings) {
			// Whitespace-only strings are skipped like null, so nvl("  ", "x") returns "x".
			if (!empty(string)) {
				return string;
			}
		}
		return null;
	}

	public static boolean equals(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		} else if (o2 == null) {
			return false;
		}

		// Numbers compare by double value, so Integer 1, Long 1L and Double 1.0 are equal here.
		if ((o1 instanceof Number) && (o2 instanceof Number)) {
			return ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
		}

		Class c1 = o1.getClass().isPrimitive() ? ReflectAPI.getPrimitiveSuperClass(o1.getClass()) : o1.getClass();
		Class c2 = o2.getClass().isPrimitive() ? ReflectAPI.getPrimitiveSuperClass(o2.getClass()) : o2.getClass();

		return c1.getClass() == c2.getClass() && o1.equals(o2);
	}

	public static String lpad(String s, int length, String chars) {
		// The whole pad string is prepended each round, so lpad("7", 4, "ab") gives "abab7", past
		// length; lpad("7", 3, "0") gives "007".
		while (s.length() < length) {
			s = chars + s;
		}
		return s;
	}

	public static String rpad(String s, int length, String chars) {
		while (s.length() < length) {
			s = s + chars;
		}
		return s;
	}

	/**
	 * Compare two objects
	 */
	public static boolean beanEquals(Object a, Object b) {
		try {
			// Only objects of the exact same runtime class are compared field by field; any
			// exception while reading fields makes the result false.
			if (a == b) {
				return true;
			} else if (a == null) {
				return false;
			} else if (b == null) {
				return false;
			} else if (a.getClass() != b.getClass()) {
				return false;
			}

			ClassField[] fields = ReflectAPI.getClassFields(a.getClass());

			for (ClassField field : fields) {
				Object v1 = field.getValue(a);
				Object v2 = field.getValue(b);

				if (!equals(v1, v2)) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase();
	}
	
	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase();
	}
	
	public static <T> T getItem(Collection<T> list, String field, Object value) {
		// Returns the first element whose field value matches. A null value matches only a null
		// field. Elements whose field cannot be read are skipped.
		for (T obj : list) {
			try {				
				Object val = ReflectAPI.getMultyFieldValue(obj, field);
				if (value == null) {
					if (val == null) {
						return obj;
					}
				} else if (value.equals(val)) {
					return obj;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	public static <X> X cast(Object v) {
		// Unchecked: a wrong type surfaces where the caller uses the result, not here.
		return (X)v;
	} 
	
	/**
	 * In filter, accept returning true means the item is removed.
	 */
	public static interface Filter<T> {
		boolean accept(T item);
	}
	
	/**
	 * @param fields минус в начале имени поля задаёт обратный порядок
	 */
	public static void sort(List<?> list, String... fields) {
		Collections.sort(list, new Sort(fields));
	}
	
	private static class Sort implements Comparator<Object> {
		private final String[] fields;
		
		private Sort(String[] fields) {
			this.fields = fields;
		}

		private int docompare(Object o1, Object o2) {
			// null sorts first; different classes or non-Comparable values count as equal.
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			} else if (o2 == null) {
				return 1;
			}
			
			if (o1.getClass() != o2.getClass()) {
				return 0;
			}
			
			if (o1 instanceof Comparable) {
				return ((Comparable)o1).compareTo(o2);
			} else {
				return 0;
			}
					
		}
		
		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			} else if (o2 == null) {
				return 1;
			}
			
			int z = 0;
			
			for (String field : fields) {
				try {
					// Only the loop variable loses the '-', so the prefix is seen again on every
					// compare. Example: {"-date", "name"} sorts by date descending, then name
					// ascending.
					boolean desc = field.charAt(0) == '-';
				
					if (desc) {
						field = field.substring(1);
					}
					
					// If a read throws, z keeps 0 from the previous tie, so the field counts as
					// equal.
					Object v1 = ReflectAPI.getMultyFieldValue(o1, field);
					Object v2 = ReflectAPI.getMultyFieldValue(o2, field);
	
					z = docompare(v1, v2);
					
					if (z != 0 && desc) {
						z = -z;
					}
				} catch (Exception e) {
				}
				
				if (z != 0) {
					return z;
				}
			}
			
			// When all fields tie, the objects themselves are compared.
			return z == 0 ? docompare(o1, o2) : z;
		}
	}
	
	public static <T> void filter(Iterable<T> list, Filter<T> filter) {
		Iterator<T> it = list.iterator();
		while (it.hasNext()) {
			// Accepted items are removed in place; the iterator must support remove.
			if (filter.accept(it.next())) {
				it.remove();
			}
		}
	}

	public static Map<String, String> map(String... values) {
		Map<String, String> map = new HashMap<String, String>();
		// values is read as key, value pairs, so its length must be even; a repeated key keeps the
		// later value.
		for (int i = 0; i < values.length; i += 2) {
			map.put(values[i], values[i + 1]);
		}
		return map;
	}

	public static String getOrderBy(PageInfo info, String... converts) {
		if (info == null) {
			return null;
		}

		return getOrderBy(info.getOrder(), converts);
	}

	public static String getOrderBy(SortInfo[] info, String... converts) {
		if (info == null || info.length == 0) {
			return null;
		}
		
		Map<String, String> map = map(converts);
		StringBuilder str = new StringBuilder();
		
		// Null descriptors and blank columns are skipped. Example: converts ("name",
		// "t.full_name") with name DESC, id ASC gives "t.full_name desc, id asc".
		for (SortInfo sort : info) {
			if (sort == null) {
				continue;
			}

			if (!empty(sort.getColumn())) {
				if (str.length() > 0) {
					str.append(", ");
				}

				str.append(nvl(map.get(sort.getColumn()), sort.getColumn())).append(" ").append(sort.getDir() == SortInfo.DESC ? "desc" : "asc");
			}
		}

		String s = str.toString();
		return empty(s) ? null : s;
	}
	
	public static String revert(String source) {
		char[] c = source.toCharArray();		
		char[] d = new char[c.length];
		
		// Character i lands at length - 1 - i, so "abc" becomes "cba".
		for (int i = 0; i < c.length; i++) {
			d[d.length - 1 - i] = c[i];
		}
		
		return new String(d);
	}
	
	public static String readLine(InputStream input) throws IOException {
		StringBuilder str = new StringBuilder();
		int c = input.read();
		
		// null only at end of stream; an empty line yields "". Each byte becomes one char, and
		// '\r' is dropped.
		if (c == -1) {
			return null;
		}
		
		while (c != -1 && c != '\n') {					
			if (c != '\r') {
				str.append((char)c);
			}
			c = input.read();
		}
		
		return str.toString().trim();
	}
	
	public static String md5(InputStream input) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("NoSuchAlgorithmException[MD5]:" + e, e);
		}

		byte[] b = new byte[1024];
		int c;
		while ((c = input.read(b)) > -1) {
			md5.update(b, 0, c);
		}
		
		// The 16-byte digest is returned as 24 Base64 characters, not hex.
		b = md5.digest();
		
		return Base64.getEncoder().encodeToString(b).replaceAll("\\\r", "").replaceAll("\\\n", "").replaceAll(" ", "");
	}

	public static String md5(byte[] input) {
		try {
			return md5(new ByteArrayInputStream(input));
		} catch (IOException e) {
			throw new RuntimeException("Not expected IOException:" + e, e);
		}
	}
	
	public static String md5(String input) {
		// getBytes() uses the platform default charset.
		return md5(input.getBytes());
	}
	
	public static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b).replaceAll("\\\r", "").replaceAll("\\\n", "").replaceAll(" ", "");
	}
	
	public static byte[] base64(String s) {
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
			return Base64.getMimeDecoder().decode(s);
		} catch (Exception e) {
			throw new RuntimeException("String is not base64 format");
		}
	}
	
	public static void base64(InputStream input, final OutputStream output) throws IOException {
		// CR and LF are dropped before reaching output; this stream's close does nothing, so
		// output stays open.
		OutputStream out = Base64.getEncoder().wrap(new OutputStream() {
			public void write(int b) throws IOException {
				if (b != '\r' && b != '\n') {
					output.write(b);
				}
			}
		});
		input.transferTo(out);
		// Closing the encoder writes the final padded group; without it trailing input bytes would
		// be lost.
		out.close();
		output.flush();
	}
	
	public static void base64Decode(InputStream input, OutputStream output) throws IOException {
		Base64.getMimeDecoder().wrap(input).transferTo(output);
		output.flush();
	}

	public static Map<String,String> getOracleTNS() throws IOException {
		Map<String, String> map = new HashMap<String,String>();
		String admin = System.getenv("TNS_ADMIN");
		// without TNS_ADMIN there is no tnsnames.ora to read
		if (admin == null) return map;
		
		File file = new File(new File(admin),"tnsnames.ora");
		
		// A missing file gives an empty map; the stream is closed in finally.
		if (file.exists()) {
			InputStream input = new FileInputStream(file);
			
			try {
				StringBuilder str = new StringBuilder();
				String line;
				
				while ((line = Utils.readLine(input)) != null) {
					// Lines are joined with spaces, so an entry may span several lines.
					if (line.length() > 0 && !line.startsWith("#")) {
						str.append(line).append(' ');
					}
				}
				
				// Текст разбирается с конца: так каждое описание в скобках отделяется от предшествующего ему имени
				line = Utils.revert(str.toString().trim());
				List<String> list = new ArrayList<String>();
				StringBuilder value = new StringBuilder();
				int count = 0;
				
				// Scanning the reversed text, a ')' at depth 0 closes the preceding name, and a
				// '(' returning to depth 0 closes a descriptor. So list alternates descriptor,
				// then name with '='.
				while (line.length() > 0) {
					char c = line.charAt(0);
					
					if (c == ')') {
						if (count == 0 && value.length() > 0) {
							list.add(value.toString());
							value = new StringBuilder();
						}
						value.append(c);
						count++;
					} else if (c == '(') {
						value.append(c);
						count--;
						if (count == 0) {
							list.add(value.toString());
							value = new StringBuilder();
						}
					} else {
						value.append(c);
					}
					
					line = line.substring(1);
				}
				
				list.add(value.toString());
				
				// Example: "ORCL = (DESCRIPTION=(A=1))" gives list ["))1=A(=NOITPIRCSED(", " =
				// LCRO"], key "orcl" and value "(DESCRIPTION=(A=1))".
				for (int i = 0; i < list.size(); i += 2) {
					String key = Utils.revert(list.get(i + 1));
					key = key.substring(0, key.indexOf('=')).trim().toLowerCase();
					map.put(key, Utils.revert(list.get(i)));
				}
			} finally {
				input.close();
			}
		}
		
		return map;
	}

	/**
	 * Включает файл в classpath
	 */
	public static void addclasspath(String jar) throws Exception {
		addclasspath(new File(jar));
	}
	
	/**
	 * Включает файл в classpath
	 */
	public static void addclasspath(File jar) throws Exception {
		addclasspath(jar, Utils.class.getClassLoader());
	}

	/**
	 * Включает файл в classpath
	 */
	public static void addclasspath(File jar, ClassLoader loader) throws Exception {
		System.out.println("Classpath:" + jar);

		// addURL is protected, so it is called reflectively; loader must be a URLClassLoader.
		Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		method.setAccessible(true);
		method.invoke(loader, jar.toURI().toURL());
		
		// java.class.path is extended too, so readers of the property see the file.
		String cp = System.getProperty("java.class.path");
		cp += File.pathSeparator + jar.getAbsolutePath();
		System.setProperty("java.class.path", cp);
	}
	
	public static String toString(Object obj) {
		if (obj == null) {
			return "null";
		}
		
		try {
			StringBuilder str = new StringBuilder();
			Class clazz = obj.getClass();
			
			// Only fields declared by the runtime class are listed, static ones included.
			for (Field field : clazz.getDeclaredFields()) {
				if (str.length() > 0) {
					str.append(", ");
				}
				
				field.setAccessible(true);
				
				Object value = field.get(obj);
				
				// Copying through java.lang.reflect.Array lets primitive arrays print their
				// elements.
				if (value != null && value.getClass().isArray()) {
					Object[] o = new Object[Array.getLength(value)];
					for (int i = 0; i < o.length; i++) {
						o[i] = Array.get(value, i);
					}
					str.append(field.getName()).append(": ").append(Arrays.toString(o));
				} else {
					str.append(field.getName()).append(": ").append(field.get(obj));
				}
			}
		
			return clazz.getName() + "{" + str + "}";
		} catch (Exception e) {
			return "!";
		}
	}


	public static void debug(ResultSet rs, PrintStream out) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		// Prints tab-separated column labels, then each remaining row via getString.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			out.print(meta.getColumnLabel(i) + "\t");
		}
		out.println();
		
		while (rs.next()) {
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				out.print(rs.getString(i) + "\t");
			}
			out.println();
		}		
	}
}
