/*
 * Reads the current user's Oracle object types, collection types and packages from the data
 * dictionary views and keeps them as sorted lists for lookup by name. load must run first. It
 * queries all_types, fills each object type with attributes from all_type_attrs and each
 * collection with its element type from all_coll_types, then builds each package from its
 * all_arguments rows. getPackageInfo groups argument rows into functions, and getPackageType
 * recursively resolves package-local record and table types into a set shared per package. The
 * array getters return empty arrays before load, but the name lookups iterate the lists directly
 * and so need load first.
 */
package com.altevel.sql.oracle.schema;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import oracle.jdbc.OracleConnection;

public class Schema implements Serializable {

	private ArrayList<CollectionType> collections;
	private ArrayList<Type> types;
	private ArrayList<Package> packages;

	public CollectionType[] getCollections() {
		return collections == null ? new CollectionType[0] : collections.toArray(new CollectionType[collections.size()]);
	}

	public Type[] getTypes() {
		return types == null ? new Type[0] : types.toArray(new Type[types.size()]);
	}

	public Package[] getPackages() {
		return packages == null ? new Package[0] : packages.toArray(new Package[packages.size()]);
	}

	public CollectionType getCollection(String name) {
		for (CollectionType collection : collections) {
			if (collection.getName().equals(name)) {
				return collection;
			}
		}
		return null;
	}

	public Type getType(String name) {
		for (Type object : types) {
			if (object.getName().equals(name)) {
				return object;
			}
		}
		return null;
	}

	public boolean isCollection(String type) {
		for (CollectionType collection : collections) {
			if (collection.getName().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public boolean isObject(String type) {
		for (Type object : types) {
			if (object.getName().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null or empty filter means "include everything"; otherwise the name must match one entry
	 * ignoring case, e.g. in("EMP_T", "emp_t") is true.
	 */
	private boolean in(String name, String... objects) {
		if (objects == null || objects.length == 0) {
			return true;
		} else {
			for (String object : objects) {
				if (name.equalsIgnoreCase(object)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Each call replaces all three lists, so a second load discards earlier results; each list is
	 * sorted in its element's natural order once filled.
	 */
	public void load(final OracleConnection con, String[] packageFilter, String[] typeFilter) throws Exception {
		collections = new ArrayList<>();
		types = new ArrayList<>();
		// Only types owned by the connection's user name are read, and names starting with SYS are
		// excluded.
		PreparedStatement st = con.prepareStatement(
				"select type_name, typecode from all_types where owner = ? and TYPE_NAME not like 'SYS%' order by typecode");
		try {
			st.setString(1, con.getUserName());
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				if (in(rs.getString("type_name"), typeFilter)) {
					// Every typecode other than OBJECT is treated as a collection.
					if ("OBJECT".equals(rs.getString("typecode"))) {
						types.add(new Type(rs.getString("type_name"), getObjectFields(con, rs.getString("type_name"))));
					} else {
						collections.add(new CollectionType(rs.getString("type_name"), getElementType(con, rs.getString("type_name"))));
					}
				}
			}
		} finally {
			st.close();
		}
		Collections.sort(collections);
		Collections.sort(types);

		packages = new ArrayList<>();
		// Packages are listed from all_objects, then each one that passes the package filter is
		// described through getPackageInfo.
		st = con.prepareStatement("select object_name from all_objects where owner = ? and object_type = 'PACKAGE'");
		try {
			st.setString(1, con.getUserName());
			ResultSet rs = st.executeQuery();
			try {
				while (rs.next()) {
					if (in(rs.getString("object_name"), packageFilter)) {
						packages.add(getPackageInfo(con, rs.getString("object_name")));
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
		Collections.sort(packages);
	}

	private static Package getPackageInfo(final OracleConnection con, final String name) throws SQLException {
		// Only top-level arguments (data_level 0) are read, ordered so each subprogram's rows are
		// contiguous; nested record fields are fetched separately by getPackageType.
		PreparedStatement ps = con.prepareStatement("select subprogram_id id, object_name name, argument_name arg, position, sequence, in_out, pls_type, "
				+ "data_length, type_name, type_subname  \n" + "  from ALL_ARGUMENTS where owner = ? and package_name = ? and data_level = 0 "
				+ "order by object_name, subprogram_id, position, sequence");
		try {
			ps.setString(1, con.getUserName());
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			int currentId = 0;
			Function current = null;
			ArrayList<Function> functions = new ArrayList<>();
			HashSet<Type> types = new HashSet<>();
			try {
				while (rs.next()) {
					int id = rs.getInt("id");
					// A new Function starts whenever subprogram_id changes; overloads share a name
					// but differ in id, so each overload becomes its own Function.
					if (id != currentId) {
						currentId = id;
						current = new Function(rs.getString("name"));
						functions.add(current);
					}
					String type = null;
					// Type resolution order: pls_type if present, else a package-local type when
					// type_subname is set, else the schema-level type_name. An unresolvable
					// package type marks the whole function to be skipped rather than dropping one
					// argument.
					if (rs.getString("pls_type") == null) {
						if (rs.getString("type_subname") != null) {
							Type tip = getPackageType(types, con, name, current.getName(), id, rs.getInt("sequence"));
							if (tip == null) {
								current.setSkip(true);
							} else {
								type = tip.getName();
							}
						} else {
							type = rs.getString("type_name");
						}
					} else {
						type = rs.getString("pls_type");
					}

					if (type != null) {
						// parameter mode flags: 2 = IN, 4 = OUT, 6 = IN OUT
						int mode;
						// Any in_out value other than IN or OUT, including null, is treated as IN
						// OUT.
						if ("IN".equals(rs.getString("in_out"))) {
							mode = Field.In;
						} else if ("OUT".equals(rs.getString("in_out"))) {
							mode = Field.Out;
						} else {
							mode = Field.InOut;
						}
						Field field = new Field(rs.getString("arg"), type, rs.getInt("data_length"), mode);
						// A nameless row with a nonzero sequence is the return value; if its type
						// is a package record ("@" prefix) the function is flagged pipelined. A
						// nameless row with sequence 0 adds nothing.
						if (field.getName() == null) {
							if (rs.getInt("sequence") != 0) {
								current.setResult(field);
								if (type.startsWith("@")) {
									current.setPipelined(true);
								}
							}
						} else {
							current.addField(field);
						}
					}
				}
			} finally {
				rs.close();
			}

			// Skipped functions are removed only after all rows are read, because later rows of
			// the same subprogram still need a current Function.
			Iterator<Function> it = functions.iterator();
			while (it.hasNext()) {
				if (it.next().isSkip()) {
					it.remove();
				}
			}
			Collections.sort(functions);
			// The set gathers every record and table type found while resolving this package's
			// arguments, and is sorted for the returned Package.
			ArrayList<Type> tips = new ArrayList<>(types);
			Collections.sort(tips);
			return new Package(name, functions.toArray(new Function[functions.size()]), tips.toArray(new Type[tips.size()]));
		} finally {
			ps.close();
		}
	}

	// Package records are named "@" + subname, tables of records "*" + subname
	private static Type getPackageType(final HashSet<Type> types, final OracleConnection con, final String packageName, final String function,
			final int subprogram, final int sequence) throws SQLException {
		// Looks up the argument at this sequence: TABLE means the element is described at the next
		// sequence, PL/SQL RECORD means its fields follow; any other data type, or no row, gives
		// null.
		PreparedStatement ps = con.prepareStatement("select DATA_TYPE, TYPE_SUBNAME from all_arguments where owner = ? and package_name = ? "
				+ "and object_name = ? and sequence = ? and subprogram_id = ?");
		String name;
		int next;
		try {
			ps.setString(1, con.getUserName());
			ps.setString(2, packageName);
			ps.setString(3, function);
			ps.setInt(4, sequence);
			ps.setInt(5, subprogram);
			ResultSet rs = ps.executeQuery();
			try {
				if (!rs.next()) {
					return null;
				}
				name = rs.getString(2);
				if ("TABLE".equals(rs.getString(1))) {
					next = sequence + 1;
				} else if ("PL/SQL RECORD".equals(rs.getString(1))) {
					next = -1;
				} else {
					return null;
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		Type type;
		// Record branch: the fields are the later rows one data_level deeper than the record row
		// itself.
		if (next == -1) {
			ps = con.prepareStatement(
					"select DATA_LEVEL from all_arguments where owner = ? and package_name = ? " + "and object_name = ? and sequence = ? and subprogram_id = ?");
			try {
				ps.setString(1, con.getUserName());
				ps.setString(2, packageName);
				ps.setString(3, function);
				ps.setInt(4, sequence);
				ps.setInt(5, subprogram);
				ResultSet rs = ps.executeQuery();
				try {
					if (!rs.next()) {
						return null;
					}
					next = rs.getInt(1) + 1;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}

			// Rows come ordered by sequence and position, and the loop stops at the first row
			// whose position breaks 1, 2, 3 and so on; e.g. fields at positions 1, 2, 3 followed
			// by another record's field at position 1 stop after three fields, so rows of later
			// arguments at the same level are not absorbed.
			ps = con.prepareStatement("select position, argument_name, data_type, data_length "
					+ " from all_arguments where owner = ? and package_name = ? " + "and object_name = ? and sequence>? and data_level = ? and subprogram_id = ? "
					+ "order by sequence, position");
			try {
				ps.setString(1, con.getUserName());
				ps.setString(2, packageName);
				ps.setString(3, function);
				ps.setInt(4, sequence);
				ps.setInt(5, next);
				ps.setInt(6, subprogram);
				ResultSet rs = ps.executeQuery();
				// next is reused here as the expected position counter.
				next = 1;
				try {
					ArrayList<Field> fields = new ArrayList<>();
					while (rs.next() && rs.getInt("position") == next) {
						fields.add(new Field(rs.getString(2), rs.getString(3), rs.getInt(4)));
						++next;
					}
					type = new Type("@" + name, fields.toArray(new Field[fields.size()]));
					types.add(type);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} else {
			// Table branch: the element at sequence + 1 is resolved recursively, then its "@"
			// prefix is swapped for "*", e.g. element "@EMP_REC" gives table "*EMP_REC"; both the
			// element and the table end up in the set.
			type = getPackageType(types, con, packageName, function, subprogram, next);
			if (type == null) {
				return null;
			}
			type = new Type("*" + type.getName().substring(1), type.getFields());
			types.add(type);
		}
		return type;
	}

	/**
	 * Returns the collection's element type name, or null when all_coll_types has no row for it.
	 */
	private static String getElementType(final OracleConnection con, final String array) throws SQLException {
		PreparedStatement ps = con.prepareStatement("select elem_type_name  from all_coll_types where owner = ? and type_name = ?");
		try {
			ps.setString(1, con.getUserName());
			ps.setString(2, array);
			ResultSet rs = ps.executeQuery();
			try {
				return rs.next() ? rs.getString(1) : null;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Attributes are returned sorted in Field's natural order, not in dictionary order.
	 */
	private static Field[] getObjectFields(final OracleConnection con, final String object) throws SQLException {
		PreparedStatement ps = con.prepareStatement("select attr_name, attr_type_name, length from all_type_attrs where owner = ? and type_name = ?");
		try {
			ps.setString(1, con.getUserName());
			ps.setString(2, object);
			ResultSet rs = ps.executeQuery();
			try {
				ArrayList<Field> fields = new ArrayList<>();
				while (rs.next()) {
					Field field = new Field(rs.getString(1), rs.getString(2), rs.getInt(3));
					fields.add(field);
				}
				Collections.sort(fields);
				return fields.toArray(new Field[fields.size()]);
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

}
