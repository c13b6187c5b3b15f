/*
 * Exercises DataManagerFactory and DataManager against an in-memory H2 database reached through
 * the "test" persistence unit. It covers listener callbacks, the query helpers for paging and like
 * patterns, the cap on pooled connections, cleanup after failures, and warnings for managers left
 * open. It also covers file content stored as DocLine rows and in the STREAMS table, and entity
 * scanning of a jar. One factory is built before all tests and closed once after them, so data
 * written by one test stays in the database for the next.
 */
package com.altevel.utils.jpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.data.Page;
import com.altevel.data.PageInfo;
import com.altevel.data.SortInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataManagerTest {

    /**
     * These are static so the factory is built once in open and shared by every test; close
     * releases it after the last test.
     */
    private static EntityManagerFactory emf;
    private static DataManagerFactory factory;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void open() throws Exception {
        emf = Persistence.createEntityManagerFactory("test");
        factory = new DataManagerFactory(emf);
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
        // so the STREAMS table still exists when StoredFile.Streams connects with the same URL.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:jpa;MODE=LEGACY;DB_CLOSE_DELAY=-1")) {
            con.createStatement().execute("create table STREAMS(ID varchar(40) primary key, DATA blob)");
        }
    }

    @AfterClass
    public static void close() {
        factory.close();
    }

    @Test
    public void managerPersistsQueriesAndTellsItsListeners() throws Exception {
        // Each callback is recorded as text in order, so the assertions can check both which
        // events fired and their sequence.
        final List<String> events = new ArrayList<String>();
        DataManagerAdapter listener = new DataManagerAdapter() {
            public void onOpen(DataManager manager) { events.add("open"); }
            public void onClose(DataManager manager) { events.add("close"); }
            public void onBeforePersist(DataManager manager, Object object) { events.add("persist " + ((Item) object).getId()); }
            public void onAfterPersist(DataManager manager, Object object) { events.add("persisted " + ((Item) object).getId()); }
            public void onAfterMerge(DataManager manager, Object object) { events.add("merged " + ((Item) object).getName()); }
            public void onBeforeRemove(DataManager manager, Object object) { events.add("remove"); }
        };
        factory.addListener(listener);
        try {
            DataManager manager = factory.getDataManager();
            manager.begin();
            // Five items go in within this transaction; the one named date is removed later, which
            // leaves four.
            for (String name : new String[] {"apple", "apricot", "banana", "cherry"}) manager.persist(new Item(name));
            Item item = new Item("date");
            manager.persist(item);
            item.setName("dates");
            manager.merge(item);
            manager.commit();
            manager.begin();
            manager.remove(Item.class, item.getId());
            // close(true) has to commit the open transaction, because the removal shows in the
            // count of four below.
            manager.close(true);
            assertEquals("open", events.get(0));
            // The id is generated during persist, so the before-callback still sees null and the
            // after-callback sees the id.
            assertEquals("persist null", events.get(1));
            assertTrue(events.get(2).startsWith("persisted "));
            assertTrue(events.contains("merged dates"));
            assertEquals(List.of("remove", "close"), events.subList(events.size() - 2, events.size()));
        } finally {
            // The listener is removed in finally so that later managers from the shared factory do
            // not write into this list.
            factory.removeListener(listener);
        }

        DataManager manager = factory.getDataManager();
        assertEquals(4, manager.getList(Item.class).size());
        // A plain like on "ap" would match nothing, so setLike must add wildcards; apple and
        // apricot are the two matches.
        DataQuery query = manager.createNamedQuery("Item.byName").setLike("name", "ap");
        List<Item> apples = query.getResult();
        assertEquals(2, apples.size());
        // The names sort as apple, apricot, banana, cherry, so the page that starts at row 1 with
        // size 2 holds apricot and banana, while getTotal still counts all four rows.
        Page<Item> page = manager.createQuery("select i from Item i order by i.name").getResult(new PageInfo(1, 2));
        assertEquals(2, page.size());
        assertEquals("apricot", page.get(0).getName());
        assertEquals(4, page.getTotal());
        // A query with no row gives null rather than an exception.
        assertNull(manager.createQuery("select i from Item i where i.name = :n").setParameter("n", "none").getSingle());
        // The query upper-cases the column, so the helper must upper-case "nan" and put wildcards
        // on both sides for it to match inside BANANA.
        assertEquals("banana", ((Item) manager.createQuery("select i from Item i where upper(i.name) like :n").setLikeUpperBoth("n", "nan").getSingle()).getName());
        // Each row comes back as a map keyed by the given names in column order.
        Iterator<Map<String, Object>> rows = manager.createNativeQuery("select name, id from Item order by name").getNativeResult("name", "id");
        assertEquals("apple", rows.next().get("name"));

        manager.begin();
        manager.persist(new Item("ghost"));
        // The ghost item is rolled back, so a fresh manager still counts four items.
        manager.rollback();
        manager.close(false);
        assertEquals(4, factory.getDataManager().getList(Item.class).size());
    }

    @Test
    public void connectionProviderCapsOpenConnections() throws Exception {
        EntityManager first = emf.createEntityManager();
        EntityManager second = emf.createEntityManager();
        EntityManager third = emf.createEntityManager();
        first.getTransaction().begin();
        second.getTransaction().begin();
        long start = System.currentTimeMillis();
        try {
            // The test expects the "test" unit to allow two connections at once: the third begin
            // waits and then fails, and 900 ms leaves room below a wait of about a second.
            third.getTransaction().begin();
            fail("only two connections at once");
        } catch (RuntimeException expected) {
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
        // Committing the first transaction gives its connection back, so the third can now begin.
        first.getTransaction().commit();
        third.getTransaction().begin();
        third.getTransaction().commit();
        second.getTransaction().commit();
        for (EntityManager em : new EntityManager[] {first, second, third}) em.close();
    }

    @Test
    public void failuresGiveBackWhatTheyHeld() throws Exception {
        // A provider configured directly with a pool of one, so a slot kept by a failed call would
        // block every later call.
        DataConnectionProvider provider = new DataConnectionProvider();
        java.util.Properties props = new java.util.Properties();
        props.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
        // IFEXISTS=TRUE makes H2 refuse to create the database, so the first getConnection fails
        // with SQLException.
        props.setProperty("hibernate.connection.url", "jdbc:h2:mem:later;IFEXISTS=TRUE");
        props.setProperty("pool.size", "1");
        props.setProperty("pool.timeout", "1");
        provider.configure(props);
        try {
            provider.getConnection();
            fail("no database yet");
        } catch (java.sql.SQLException expected) {
        }
        // This plain connection creates the in-memory database and keeps it alive while it is
        // held. The provider's only slot must be free again for its second call to succeed.
        try (Connection later = DriverManager.getConnection("jdbc:h2:mem:later")) {
            provider.closeConnection(provider.getConnection());
        }
        provider.close();

        DataManager manager = factory.getDataManager();
        manager.begin();
        Item item = new Item("short");
        manager.persist(item);
        // A fresh char array holds only NUL characters, which replace turns into 300 x characters,
        // more than the JPA default column length of 255; so the flush inside close(true) fails.
        item.setName(new String(new char[300]).replace('\0', 'x'));
        try {
            manager.close(true);
            fail("too long");
        } catch (RuntimeException expected) {
        }
        // The manager must end up closed even though its commit failed.
        assertTrue(!manager.isOpen());
    }

    @Test
    public void managerLeftOpenIsReportedWithItsOrigin() throws Exception {
        final List<LoggingEvent> warnings = new ArrayList<LoggingEvent>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) { warnings.add(event); }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        // Captures what the debugger class logs, so the warnings can be counted and inspected.
        Logger logger = Logger.getLogger(DataManagerAdapterDebugger.class);
        logger.addAppender(appender);
        // WARNING_TIMEOUT is a shared static, so the old value is kept and restored in finally.
        int old = DataManagerOptions.WARNING_TIMEOUT;
        DataManagerOptions.WARNING_TIMEOUT = 1;
        try {
            DataManager forgotten = factory.getDataManager();
            DataManager closed = factory.getDataManager();
            closed.close();
            // Waits up to five seconds for a first warning, then another 300 ms so that a second,
            // unwanted warning would also arrive before the count; only the forgotten manager may
            // warn.
            for (int i = 0; i < 50 && warnings.isEmpty(); i++) Thread.sleep(100);
            Thread.sleep(300);
            assertEquals(1, warnings.size());
            assertEquals("Connection timeout 1 expired", warnings.get(0).getMessage());
            // The throwable attached to the warning carries the stack from where the manager was
            // obtained, so this test method must appear in it.
            StackTraceElement[] origin = warnings.get(0).getThrowableInformation().getThrowable().getStackTrace();
            boolean here = false;
            for (StackTraceElement element : origin) here |= element.getMethodName().equals("managerLeftOpenIsReportedWithItsOrigin");
            assertTrue(here);
            forgotten.close();

            DataManagerFactory own = new DataManagerFactory();
            // A factory built without an EntityManagerFactory can still wrap an EntityManager it
            // is given.
            DataManager late = own.getDataManager(emf.createEntityManager());
            own.close();
            late.close(); // after its factory
        } finally {
            DataManagerOptions.WARNING_TIMEOUT = old;
            logger.removeAppender(appender);
        }
    }

    @Test
    public void filesAreStoredAsLinesAndAsStreams() throws Exception {
        // Seed 5 makes the 20000 bytes the same on every run.
        byte[] bytes = new byte[20000];
        new Random(5).nextBytes(bytes);
        DataManager manager = factory.getDataManager();
        manager.begin();
        Doc doc = new Doc();
        doc.setInputStream(new ByteArrayInputStream(bytes));
        manager.persist(doc);
        // Doc keeps its content as DocLine rows and StoredFile hands it to its stream manager, so
        // the same bytes test both ways of storing.
        StoredFile file = new StoredFile();
        file.setInputStream(new ByteArrayInputStream(bytes));
        manager.persist(file);
        manager.close(true);

        manager = factory.getDataManager();
        Doc read = manager.createQuery("select d from Doc d where d.id = :id").setParameter("id", doc.getId()).getSingle();
        try (InputStream in = read.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // 20000 bytes must be split over more than one DocLine row.
        assertTrue(((Number) manager.createNativeQuery("select count(*) from DocLine").getSingle()).intValue() > 1);
        StoredFile stored = manager.createQuery("select f from StoredFile f").getSingle();
        try (InputStream in = stored.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A new Streams reads the STREAMS table directly by stream id, without going through the
        // entity.
        try (InputStream in = new StoredFile.Streams().load(stored.getStreamId())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try {
            // Content from a stream that fails must throw, and must leave the stored bytes
            // unchanged, as the read below checks.
            stored.setInputStream(new InputStream() {
                public int read() throws java.io.IOException { throw new java.io.IOException("broken"); }
            });
            fail("the new stream breaks");
        } catch (java.io.IOException expected) {
        }
        try (InputStream in = stored.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        manager.begin();
        manager.remove(stored);
        manager.close(true);
        // Removing the entity also deletes its STREAMS row, so load returns null.
        assertNull(new StoredFile.Streams().load(stored.getStreamId()));
    }

    /**
     * Loads a Doc by id with a query; getSingle gives null when no row matches.
     */
    private static Doc doc(DataManager manager, Long id) throws Exception {
        return manager.createQuery("select d from Doc d where d.id = :id").setParameter("id", id).getSingle();
    }

    @Test
    public void storedFilesTakeNewContentAndAreRemovedByKey() throws Exception {
        DataManager manager = factory.getDataManager();
        manager.begin();
        Doc doc = new Doc();
        doc.setInputStream(new ByteArrayInputStream("old".getBytes()));
        manager.persist(doc);
        manager.close(true);

        manager = factory.getDataManager();
        manager.begin();
        // This replaces the content in a new transaction. The old lines must be dropped, and "new"
        // fits in one line, so the count below is 1.
        doc(manager, doc.getId()).setInputStream(new ByteArrayInputStream("new".getBytes()));
        manager.close(true);

        // Counts this doc's DocLine rows through the file_id column, both before and after the doc
        // is removed.
        String lines = "select count(*) from DocLine where file_id = " + doc.getId();
        manager = factory.getDataManager();
        try (InputStream in = doc(manager, doc.getId()).getInputStream()) {
            assertEquals("new", new String(in.readAllBytes()));
        }
        assertEquals(1, ((Number) manager.createNativeQuery(lines).getSingle()).intValue());
        manager.close();
        manager = factory.getDataManager();
        manager.begin();
        manager.remove(Doc.class, doc.getId()); // through a lazy proxy
        manager.close(true);
        manager = factory.getDataManager();
        // Removing the doc must remove its lines with it.
        assertEquals(0, ((Number) manager.createNativeQuery(lines).getSingle()).intValue());
        manager.close();
    }

    @Test
    public void scannerFindsTheEntitiesOfAJar() throws Exception {
        // Builds a jar from compiled test classes, which must exist under target/test-classes
        // relative to the working directory.
        File jar = tmp.newFile("entities.jar");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
            for (Class<?> clazz : new Class<?>[] {Item.class, Doc.class, DataManagerTest.class}) {
                String name = clazz.getName().replace('.', '/') + ".class";
                out.putNextEntry(new java.util.jar.JarEntry(name));
                out.write(java.nio.file.Files.readAllBytes(new File("target/test-classes", name).toPath()));
            }
        }
        // Only the two entity classes are reported; the test class is also in the jar but is not
        // an entity.
        assertEquals(Set.of(Item.class.getName(), Doc.class.getName()), JPAScanner.scan(jar));
    }
}
