/*
 * Reflection helpers built on JavaBean naming: they map primitive types to their wrappers, find
 * getters and setters by property name, read field values through a getter or else the field
 * itself, copy fields between objects, and convert values between types. Most lookups return null
 * when nothing matches, while value reading and conversion throw instead. valueOf and valueOf2
 * first map a primitive target to its wrapper through the same table as the primitive lookups.
 */
package com.altevel.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ReflectAPI {

	/**
	 * Lookup table pairing each primitive's name and class with its wrapper class; all the
	 * primitive lookups scan it in order.
	 */
	private static final TripleClass[] list = new TripleClass[] {
		new TripleClass("void", void.class, Void.class),
		new TripleClass("int", int.class, Integer.class),
		new TripleClass("long", long.class, Long.class),
		new TripleClass("float", float.class, Float.class),
		new TripleClass("double", double.class, Double.class),
		new TripleClass("short", short.class, Short.class),
		new TripleClass("byte", byte.class, Byte.class),
		new TripleClass("char", char.class, Character.class),
		new TripleClass("boolean", boolean.class, Boolean.class)
	};

	public static Class getPrimitiveClassForName(String name) throws ClassNotFoundException {
		for (TripleClass c : list) {
			if (c.name.equals(name)) {
				return c.primitive;
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Accepts either the primitive or the wrapper, so both int.class and Integer.class give "int";
	 * any other class gives null.
	 */
	public static String getPrimitiveOfClass(Class klaz) {
		for (TripleClass c : list) {
			if (c.primitive.equals(klaz) || c.superclass.equals(klaz)) {
				return c.name;
			}
		}
		return null;
	}

	public static Class getPrimitiveSuperClass(Class primitive) {
		for (TripleClass c : list) {
			if (c.primitive.equals(primitive)) {
				return c.superclass;
			}
		}
		return null;
	}

	/**
	 * Array types recurse on the component type, so String[][] becomes "String[][]", and java.lang
	 * classes lose their package.
	 */
	public static String getClassName(Class klaz) {
		if (klaz.isArray()) {
			return getClassName(klaz.getComponentType()) + "[]";
		}
		if (klaz.isPrimitive()) {
			return klaz.getName();
		}
		if ("java.lang".equals(klaz.getName().substring(0, klaz.getName().lastIndexOf('.')))) {
			return klaz.getSimpleName();
		}
		return klaz.getName();
	}

	/**
	 * Looks only at public methods: "name" first tries getName(), and if that exists but returns
	 * void the result is null without trying isName(); only when getName() is missing is a
	 * boolean-returning isName() accepted. An empty name also yields null.
	 */
	public static Method getGetter(Class klaz, String field) {
		try {
			Method method = klaz.getMethod("get" + field.substring(0, 1).toUpperCase() + field.substring(1));
			return method.getReturnType().equals(void.class) ? null : method;
		} catch (Exception e) {
			try {
				Method method = klaz.getMethod("is" + field.substring(0, 1).toUpperCase() + field.substring(1));
				return Boolean.class.equals(method.getReturnType()) || boolean.class.equals(method.getReturnType()) ? method : null;
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Collects every public one-argument method called set + capitalized name, so overloaded
	 * setters all come back; the result is empty when none exist.
	 */
	public static Method[] getSetters(Class klaz, String field) {
		ArrayList<Method> list = new ArrayList<Method>();
		String name = "set" + field.substring(0, 1).toUpperCase() + field.substring(1);
		for (Method method : klaz.getMethods()) {
			if (name.equals(method.getName()) && method.getParameterTypes().length == 1) {
				list.add(method);
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	/**
	 * Follows a dotted path one segment at a time, e.g. "address.city" reads address and then its
	 * city, and returns null as soon as a segment is null.
	 */
	public static Object getMultyFieldValue(Object obj, String field) throws Exception {
		String[] fields = field.split("\\.");
		for (String f : fields) {
			obj = getFieldValue(obj, f);
			if (obj == null) break;
		}
		return obj;
	}

	/**
	 * Tries the getter first, then a public field (inherited ones included), then a field declared
	 * directly on the object's own class at any access level.
	 */
	public static Object getFieldValue(Object obj, String field) throws Exception {
		Method getter = getGetter(obj.getClass(), field);
		if (getter == null) {
			Field fld;
			try {
				fld = obj.getClass().getField(field);
			} catch (Exception e) {
				try {
					fld = obj.getClass().getDeclaredField(field);
				} catch (Exception ex) {
					fld = null;
				}
			}
			if (fld == null) {
				throw new Exception("Can't get value of field \"" + obj.getClass() + "." + field + "\"");
			} else if (fld.isAccessible()) {
				return fld.get(obj);
			} else {
				// A non-accessible field is opened just for the read and closed again in finally,
				// even when the read throws.
				synchronized (fld) {
					fld.setAccessible(true);
					try {
						return fld.get(obj);
					} finally {
						fld.setAccessible(false);
					}
				}
			}
		} else {
			return getter.invoke(obj);
		}
	}

	/**
	 * Builds the setter name from the getter's, dropping "get" or "is", and requires one parameter
	 * of the getter's return type; null when no such public method exists.
	 */
	public static Method getSetter(Method getter) {
		try {
			if (getter.getName().indexOf("get") == 0) {
				return getter.getDeclaringClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType());
			} else {
				return getter.getDeclaringClass().getMethod("set" + getter.getName().substring(2), getter.getReturnType());
			}
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * "is" methods count when they return boolean or Boolean, whatever their parameters; "get"
	 * methods need a non-void return and no parameters.
	 */
	public static boolean isGetter(Method method) {
		return	method.getName().indexOf("is") == 0 && (
						Boolean.class.equals(method.getReturnType()) || boolean.class.equals(method.getReturnType())) ||
				method.getName().indexOf("get") == 0 && !void.class.equals(method.getReturnType()) && method.getParameterTypes().length == 0;
	}

	public static boolean isSetter(Method method) {
		return method.getName().indexOf("set") == 0 && method.getParameterTypes().length == 1;
	}

	/**
	 * Strips the prefix and lowercases the next letter: isActive gives "active", getName and
	 * setName give "name"; null for anything that is neither getter nor setter.
	 */
	public static String getPropertyOfMethod(Method method) {
		if (isGetter(method) || isSetter(method)) {
			if (method.getName().indexOf("is") == 0) {
				return method.getName().substring(2, 3).toLowerCase() + method.getName().substring(3);
			} else {
				return method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);
			}
		} else {
			return null;
		}
	}

	public static ClassField[] getClassFields(Class klaz) {
		return ClassField.getClassFields(klaz);
	}

	/**
	 * Copies every non-static, non-final field reported for src's runtime class into dst, skipping
	 * names listed in ignore.
	 */
	public static <T> void copy(T src, T dst, String... ignore) throws Exception {
		ClassField[] fields = ReflectAPI.getClassFields(src.getClass());
		for (ClassField field : fields) {
			if (field.isStatic() ||
					field.isFinal() ||
					Arrays.asList(ignore).contains(field.getName())) {
				continue;
			}
			Object value = field.getValue(src);
			field.setValue(dst, value);
		}
	}

	/**
	 * Returns the value unchanged when it already fits the target class; otherwise it converts
	 * booleans, chars, numbers and dates, and any other mismatch passes through unconverted.
	 */
	public static Object valueOf(Object value, Class klaz) throws Exception {
		boolean primitive = klaz.isPrimitive();
		if (primitive) klaz = getPrimitiveSuperClass(klaz);
		if (value == null || !(value.getClass().equals(klaz) || klaz.isAssignableFrom(value.getClass()))) {
			if (Boolean.class.equals(klaz)) {
				value = value == null ? false : ((Boolean)value).booleanValue();
			} else if (Character.class.equals(klaz)) {
				value = value == null ? '\0' : ((Character)value).charValue();
			} else if (Number.class.isAssignableFrom(klaz)) {
				if (value == null) {
					// A null number becomes zero only for primitive targets: for long.class,
					// valueOf(0, Long.class) turns the Integer 0 into 0L; wrapper targets keep
					// null.
					value = primitive ? valueOf(0, klaz) : null;
				} else {
					Number number = (Number)value;
					if (Number.class.equals(klaz)) {
						value = number;
					} else if (Integer.class.equals(klaz)) {
						value = number.intValue();
					} else if (Long.class.equals(klaz)) {
						value = number.longValue();
					} else if (Float.class.equals(klaz)) {
						value = number.floatValue();
					} else if (Double.class.equals(klaz)) {
						value = number.doubleValue();
					} else if (Short.class.equals(klaz)) {
						value = number.shortValue();
					} else {
						// Number types with no branch above go through a String constructor, e.g.
						// Integer 5 to byte.class yields new Byte("5").
						try {
							value = klaz.getConstructor(String.class).newInstance(value.toString());
						} catch (Exception e) {
							throw new Exception("Unknown number type " + klaz, e);
						}
					}
				}
			} else if (value instanceof Date && Date.class.isAssignableFrom(klaz)) {
				Date val = (Date)value;
				try {
					value = klaz.getConstructor(long.class).newInstance(val.getTime());
				} catch (Exception e) {
					throw new Exception("Unknown date type " + klaz, e);
				}
			}
		}
		return value;
	}

	/**
	 * Converts by direct cast, then numeric narrowing or widening, then through a string form;
	 * e.g. 3.7 to Integer gives 3, Integer 5 to String gives "5", and null gives null for any
	 * target.
	 */
	public static <X> X valueOf2(Object value, Class<X> clazz) throws Exception {
		if (value == null) {
			return null;
		}
		Class type = clazz.isPrimitive() ? getPrimitiveSuperClass(clazz) : clazz;
		if (type.isAssignableFrom(value.getClass())) {
			return (X)value;
		}
		String string = null;
		if (value instanceof Boolean) {
			if (Boolean.class == type) {
				return (X)value;
			}
		} else if (value instanceof Character) {
			if (Character.class == type) {
				return (X)value;
			}
		} else if (value instanceof Number) {
			if (Number.class.isAssignableFrom(type)) {
				Number number = (Number)value;
				if (Integer.class == type) {
					return (X) new Integer(number.intValue());
				} else if (Long.class == type) {
					return (X) new Long(number.longValue());
				} else if (Float.class == type) {
					return (X) new Float(number.floatValue());
				} else if (Double.class == type) {
					return (X) new Double(number.doubleValue());
				} else if (Short.class == type) {
					return (X) new Short(number.shortValue());
				}
			}
			// Float and Double values, and Date values below, get their string form from
			// Decimal.toString and DateString.convert with the pattern "dd.MM.yyyy HH:mm:ss"
			// instead of toString.
			if (value instanceof Double) {
				string = Decimal.toString(((Double)value).doubleValue());
			} else if (value instanceof Float) {
				string = Decimal.toString(((Float)value).floatValue());
			}
		} else if (value instanceof Date) {
			string = DateString.convert((Date)value, "dd.MM.yyyy HH:mm:ss");
		}
		if (string == null) {
			string = value.toString();
		}
		if (String.class == type) {
			return (X)string;
		} else if (Boolean.class == type) {
			// Only "true" or "yes", in any case, give true; any other text gives false.
			return (X)(Boolean)("true".equalsIgnoreCase(string) || "yes".equalsIgnoreCase(string));
		} else if (Character.class == type) {
			return string.length() == 0 ? null : (X)(Character)string.charAt(0);
		} else if (Number.class.isAssignableFrom(type)) {
			if (Integer.class == type) {
				return (X) new Integer(string);
			} else if (Long.class == type) {
				return (X) new Long(string);
			} else if (Float.class == type) {
				return (X) new Float(Decimal.getDoubleValue(string));
			} else if (Double.class == type) {
				return (X) new Double(Decimal.getDoubleValue(string));
			} else if (Short.class == type) {
				return (X) new Short(string);
			}
		}
		// Date targets parse the text with the same pattern and then reuse valueOf to build the
		// requested Date subclass; a failed parse falls through to the constructor attempts.
		if (Date.class.isAssignableFrom(clazz)) {
			try {
				Date date = DateString.convert(string, "dd.MM.yyyy HH:mm:ss");
				if (date != null) {
					return (X)valueOf(date, type);
				}
			} catch (Exception e) {
			}
		}
		// As a last resort the target is built with a String constructor, then with one taking the
		// value's own class; if both fail, a conversion error naming both classes is thrown.
		try {
			return (X)type.getConstructor(String.class).newInstance(string);
		} catch (Exception e) {
			try {
				return (X)type.getConstructor(value.getClass()).newInstance(value);
			} catch (Exception ex) {
				throw new Exception("Cant convert " + value.getClass().getName() + " to " + clazz.getName());
			}
		}
	}

	/**
	 * Lists only readable fields with non-null values, e.g. "pkg.User{name: x, age: 3}"; a field
	 * whose read throws is skipped, not reported.
	 */
	public static String toString(Object obj) {
		if (obj == null) {
			return "null";
		} else {
			StringBuilder builder = new StringBuilder();
			for (ClassField field : ClassField.getClassFields(obj.getClass())) {
				Object value;
				try {
					value = field.getValue(obj);
				} catch (Exception e) {
					value = null;
				}
				if (value != null) {
					if (builder.length() > 0) {
						builder.append(", ");
					}
					builder.append(field.getName()).append(": ").append(value);
				}
			}
			return obj.getClass().getName() + "{" + builder + "}";
		}
	}

	/**
	 * One row of the primitive table: the primitive's name, its primitive class and its wrapper
	 * class.
	 */
	private static class TripleClass {

		final String name;
		final Class primitive;
		final Class superclass;

		private TripleClass(String name, Class primitive, Class superclass) {
			this.name = name;
			this.primitive = primitive;
			this.superclass = superclass;
		}
	}
}
