/*
 * An entity whose content the stream-based DataFile keeps. @DataStream names Streams as its
 * manager, and the inherited streamId keys its row in STREAMS. This is the DataFile of the streams
 * package, not the one Doc extends.
 */
package com.altevel.utils.jpa;

import com.altevel.utils.jpa.streams.DataFile;
import com.altevel.utils.jpa.streams.DataStream;
import com.altevel.utils.jpa.streams.DefaultStreamManager;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.h2.jdbcx.JdbcDataSource;

@Entity
@DataStream(StoredFile.Streams.class)
public class StoredFile extends DataFile {
    @Id
    @GeneratedValue
    private Long id;

    public Long getId() { return id; }
    public String getStreamId() { return streamId; }

    /** Keeps the bytes in the table STREAMS of the test database. */
    public static class Streams extends DefaultStreamManager {
        public Streams() {
            // These table and column names must match the table that DataManagerTest.open creates.
            super(data(), "STREAMS", "ID", "DATA");
        }

        private static JdbcDataSource data() {
            JdbcDataSource ds = new JdbcDataSource();
            // This is the same URL as the test setup, so these connections reach the same
            // in-memory database.
            ds.setURL("jdbc:h2:mem:jpa;MODE=LEGACY;DB_CLOSE_DELAY=-1");
            return ds;
        }
    }
}
