/*
 * Stores streams in an Oracle BLOB column. save inserts a row with an empty BLOB, selects that row
 * FOR UPDATE to get a writable locator, streams the input straight into it and commits. load
 * copies the BLOB into a temp file that is deleted when the returned stream closes. remove deletes
 * the row and only logs failures. The SQL is built once from the table and column names a subclass
 * supplies, and each call uses its own connection.
 */
package com.altevel.utils.jpa.streams;

import com.altevel.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс получения, записи и удаления потока с помощью базы данных oracle
 * Является абстрактным классом, РЕАЛИЗАЦИЯ ЭТОГО КЛАССА
 * НЕ ВЫПОЛНЯЕТСЯ В БАЗЕ ДАННЫХ
 *
 */
public abstract class OracleStreamManager implements DataStreamManager {

    private final static Logger logger = LoggerFactory.getLogger(OracleStreamManager.class);

    private final DataSource ds;
    private final String prefix;
    private final AtomicLong index;
    private final String insert;
    private final String select;
    private final String update;
    private final String delete;

    /**
     * Конструктор класса
     * @param ds - datasource базы данных oracle
     * @param table - имя таблицы
     * @param id - имя id поля
     * @param stream - имя поля, содержащее ссылку на поток данных
     */
    protected OracleStreamManager(DataSource ds, String table, String id, String stream) {
        this.ds = ds;
        // An id joins this prefix (creation time in upper-case hex plus X) with the hex counter;
        // e.g. prefix "ABCX" and counter 255 give "ABCXFF".
        this.prefix = Long.toHexString(System.currentTimeMillis()).toUpperCase()+"X";
        this.index  = new AtomicLong();
        // empty_blob() puts a BLOB locator in the new row, which the FOR UPDATE select then opens
        // for writing.
        this.insert = "insert into " + table + " (" + id + ", " + stream + ")values(?, empty_blob())";
        this.select = "select " + stream + " from " + table + " where " + id + " = ?";
        this.update = select + " for update";
        this.delete = "delete from " + table + " where " + id + " = ?";
    }

    private Connection getConnection() throws SQLException {
        return ds.getConnection();
    }

    public String save(InputStream input) throws IOException {
        try {
            // The id is generated before any database work, so a failed save still uses up one
            // counter value.
            String id = prefix + Long.toHexString(index.incrementAndGet()).toUpperCase();
            Connection con = getConnection();
            try {
                OracleCallableStatement cs = null;
                try {
                    cs = (OracleCallableStatement)con.prepareCall(insert);
                    cs.setString(1, id);
                    cs.execute();
                    cs.close();
                    // Selecting the new row FOR UPDATE locks it and returns a BLOB that can be
                    // written within this transaction.
                    cs = (OracleCallableStatement)con.prepareCall(update);
                    cs.setString(1, id);
                    ResultSet rs = cs.executeQuery();
                    try {
                        // If the select finds no row, save fails with this exception wrapped in
                        // IOException.
                        if (!rs.next()){
                            throw new Exception("ResultSet is empty");
                        }
                        BLOB blob = (BLOB)rs.getBlob(1);
                        OutputStream output = blob.setBinaryStream(0L);
                        try {
                            // The input is written straight into the BLOB, with no temp file,
                            // unlike DefaultStreamManager.
                            FileManager.copy(input, output);
                        } finally {
                            output.close();
                        }
                        rs.close();
                    } finally {
                        rs.close();
                    }
                    cs.close();
                    // The commit makes the insert and the BLOB content durable together; the id is
                    // returned only after it.
                    con.commit();
                    logger.debug("Stream was saved with id \"{}\"", id);
                } finally {
                    // Closes the statement only when an exception skipped the explicit close
                    // above.
                    if (cs != null && !cs.isClosed()) {
                        cs.close();
                    }
                }
            } finally {
                con.close();
            }
            return id;
        } catch (Exception ex) {
            throw new IOException("Error of save stream to database: " + ex, ex);
        }
    }

    public InputStream load(String id) throws IOException {
        try {
            File file;
            Connection con = getConnection();
            try {
                OracleCallableStatement cs = (OracleCallableStatement)con.prepareCall(select);
                try {
                    cs.setString(1, id);
                    ResultSet rs = cs.executeQuery();
                    try {
                        // An unknown id returns null; the finally blocks still close the result
                        // set, the statement and the connection.
                        if (!rs.next()) {
                            return null;
                        }
                        BLOB blob = (BLOB)rs.getBlob(1);
                        InputStream source = blob.getBinaryStream();
                        // The BLOB is copied to a local file while the connection is open, because
                        // its stream cannot be read after the connection closes.
                        file = File.createTempFile("ora", ".stream");
                        file.deleteOnExit();
                        logger.debug("Created temp file \"{}\"", file.getAbsolutePath());
                        FileOutputStream output = new FileOutputStream(file);
                        try {
                            try {
                                FileManager.copy(source, output);
                            } finally {
                                output.close();
                            }
                        } catch (Exception ex) {
                            // If the copy fails, the partial file is removed before the exception
                            // is rethrown and then wrapped.
                            if (!file.delete()) {
                                file.deleteOnExit();
                            }
                            throw ex;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    cs.close();
                }
            } finally {
                con.close();
            }
            final FileInputStream input = new FileInputStream(file);
            // Closing the returned stream also deletes the temp file, falling back to deletion at
            // JVM exit.
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return input.read();
                }

                @Override
                public void close() throws IOException {
                    input.close();
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            };
        } catch (Exception ex) {
            throw new IOException("Error of load stream from database: " + ex, ex);
        }
    }

    public void remove(String key) {
        try {
            Connection con = getConnection();
            try {
                PreparedStatement ps = con.prepareStatement(delete);
                try {
                    ps.setString(1, key);
                    ps.execute();
                } finally {
                    ps.close();
                }
                if (!con.getAutoCommit()) con.commit();
            } finally {
                con.close();
            }
        } catch (Exception ex) {
            // Delete failures are only logged, so callers get no signal that the row remains.
            logger.error("Stream cant be deleted from database:" + ex, ex);
        }
    }
}
