/*
 * Stores streams as rows of one table through plain JDBC, using SQL built once in the constructor
 * from the table and column names a subclass passes. save buffers the input in a temp file,
 * inserts it under a newly generated id and commits unless auto-commit is on. load copies the
 * stored bytes into a temp file that is deleted when the returned stream closes. remove deletes
 * the row and only logs failures. Each call opens and closes its own connection from the
 * DataSource.
 */
package com.altevel.utils.jpa.streams;

import com.altevel.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс получения, записи и удаления потока с помощью JDBC
 * Является абстрактным классом, РЕАЛИЗАЦИЯ ЭТОГО КЛАССА
 * НЕ ВЫПОЛНЯЕТСЯ В БАЗЕ ДАННЫХ
 * rus name: Абстрактный класс работы с потоками
 * eng name: Abstract stream manager class
 *
 */
public abstract class DefaultStreamManager implements DataStreamManager {

    private final static Logger logger = LoggerFactory.getLogger(DefaultStreamManager.class);

    private final DataSource ds;
    private final String prefix;
    private final AtomicLong index;
    private final String insert;
    private final String select;
    private final String delete;


    /**
     * Конструктор класса
     * rus name: Конструктор класс
     * eng name: Constructor of the class
     * @param ds - Datasource вашей базы данных
     * @param table - имя таблицы
     * @param id - имя id поля
     * @param stream - имя поля, содержащее ссылку на поток данных
     */
    protected DefaultStreamManager(DataSource ds, String table, String id, String stream) {
        this.ds = ds;
        // An id is this prefix (the instance's creation time in upper-case hex, followed by X)
        // plus the counter below in hex; e.g. prefix "ABCX" with counter 26 gives "ABCX1A".
        this.prefix = Long.toHexString(System.currentTimeMillis()).toUpperCase()+"X";
        this.index  = new AtomicLong();
        // Table and column names are concatenated into the SQL text, so they must be valid
        // identifiers; only the id and the data are bound as parameters.
        this.insert = "insert into " + table + " (" + id + ", " + stream + ")"+" values (?, ?)";
        this.select = "select " + stream + " from " + table + " where " + id + " = ?";
        this.delete = "delete from " + table + " where " + id + " = ?";
    }

    private Connection getConnection() throws SQLException {
        return ds.getConnection();
    }

    public String save(InputStream input) throws IOException {
        File temp = File.createTempFile("stream", ".tmp");
        try {
            FileOutputStream output = new FileOutputStream(temp);
            try {
                // The input is copied to disk first so its length is known: a FileInputStream
                // opened on the whole file reports the remaining file size through available(),
                // and setBinaryStream takes that length.
                FileManager.copy(input, output);
            } finally {
                output.close();
            }
            input = new FileInputStream(temp);
            try {
                Connection con = getConnection();
                try {
                    // incrementAndGet keeps ids unique across threads that share this instance;
                    // the first id uses counter 1.
                    String id = prefix + Long.toHexString(index.incrementAndGet()).toUpperCase();
                    PreparedStatement ps = null;
                    try {
                        logger.debug("Execute \"{}\" with id = \"{}\"", insert, id);
                        ps = con.prepareStatement(insert);
                        ps.setString(1, id);
                        ps.setBinaryStream(2, input, input.available());
                        ps.execute();
                        ps.close();
                    } finally {
                        // Closes the statement only if the success path above did not already
                        // close it.
                        if (ps != null && !ps.isClosed()) {
                            ps.close();
                        }
                    }
                    // Commits explicitly unless the connection commits by itself: JDBC specifies an
                    // SQLException for commit in auto-commit mode.
                    if (!con.getAutoCommit()) con.commit();
                    return id;
                } finally {
                    con.close();
                }
            } catch (Exception ex) {
                // Any JDBC or I/O failure is wrapped in IOException, the type DataStreamManager
                // declares.
                throw new IOException("Error of save stream to database: " + ex, ex);
            } finally {
                input.close();
            }
        } finally {
            // The temp file is removed whether or not the insert succeeded; if deletion fails, it
            // is left for JVM exit.
            if (!temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    public InputStream load(String id) throws IOException {
        try {
            File file;
            Connection con = getConnection();
            try {
                logger.debug("Execute \"{}\" with id = \"{}\"", select, id);
                PreparedStatement ps = con.prepareStatement(select);
                try {
                    ps.setString(1, id);
                    ResultSet rs = ps.executeQuery();
                    try {
                        // A missing id yields null rather than an exception; the finally blocks
                        // still close the result set, the statement and the connection.
                        if (!rs.next()) {
                            return null;
                        }
                        InputStream source = rs.getBinaryStream(1);
                        try {
                            // The bytes are copied to a local file before the result set and
                            // connection close, because the column stream can only be read while
                            // they are open.
                            file = File.createTempFile("stream", ".tmp");
                            file.deleteOnExit();
                            FileOutputStream output = new FileOutputStream(file);
                            try {
                                FileManager.copy(source, output);
                            } finally {
                                output.close();
                            }
                        } finally {
                            source.close();
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            } finally {
                con.close();
            }
            final FileInputStream stream = new FileInputStream(file);
            // Only read() is overridden, so bulk reads go through the single-byte path; close()
            // also deletes the temp file.
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return stream.read();
                }

                @Override
                public void close() throws IOException {
                    stream.close();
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
                logger.debug("Execute \"{}\" with id = \"{}\"", delete, key);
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
            // Failures are logged, not thrown, so the caller cannot tell whether the row was
            // removed.
            logger.error("Stream cant be deleted from database:" + ex, ex);
        }
    }
}
