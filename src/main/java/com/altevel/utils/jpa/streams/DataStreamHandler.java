package com.altevel.utils.jpa.streams;

import com.altevel.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Класс обеспечивающий связь между сущностями таблиц и менеджерами данных из файлового
 * хранилища, осуществляет кэширование на локальном диске
 *
 */
public class DataStreamHandler {

    /**
     * One cache per manager class, created lazily. The HashMap is touched only inside the
     * synchronized getDataStreamCache.
     */
    private static final Map<Class, DataStreamCache> managers = new HashMap<Class, DataStreamCache>();

    /**
     * Записать поток в базу
     * @param da класс менеджера для Lob
     * @param input stream
     * @return id LOB объекта
     * @throws java.io.IOException исключение IO
     */
    public static String save(Class<? extends DataStreamManager> da, final InputStream input) throws IOException {
        DataStreamCache cache = getDataStreamCache(da);
        File file = File.createTempFile("stream", ".tmp");
        file.deleteOnExit();
        final FileOutputStream out = new FileOutputStream(file);
        // The manager reads through this wrapper. Every byte it reads is also copied to a local
        // temp file, so later loads of the same id are served from disk. Bytes the manager does
        // not read are not copied.
        String streamId = cache.manager.save(new InputStream(){
            @Override
            public int read() throws IOException {
                int data = input.read();
                if (data != -1) {
                    out.write(data);
                }
                return data;
            }
        });
        out.close();
        // The local copy is registered only after the manager returns an id.
        cache.files.put(streamId, file);
        return streamId;
    }

    /**
     * Возвращает поток из базы
     * @param da класс менеджера для Lob
     * @param streamId id LOB объекта
     * @return input stream
     * @throws java.io.IOException исключение IO
     */
    public static InputStream load(Class<? extends DataStreamManager> da, String streamId) throws IOException {
        DataStreamCache cache = getDataStreamCache(da);
        File file;
        // Cached ids are served from the local file without calling the manager. These files are
        // removed only at JVM exit.
        if (cache.files.containsKey(streamId)){
            file = cache.files.get(streamId);
            return new FileInputStream(file);
        }
        // The manager's stream is copied fully to a temp file and closed before the id is cached.
        InputStream manager = cache.manager.load(streamId);
        try {
            file = File.createTempFile("stream", ".tmp");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            try {
                FileManager.copy(manager, out);
            } finally {
                out.close();
            }
        } finally {
            manager.close();
        }
        cache.files.put(streamId, file);
        return new FileInputStream(file);
    }

    /**
     * Удалить поток из базы
     * @param da класс менеджера для Lob
     * @param streamId id LOB объекта
     */
    public static void remove(Class<? extends DataStreamManager> da, String streamId){
        DataStreamCache cache = getDataStreamCache(da);
        // Only the cache entry is dropped. The temp file itself stays until JVM exit.
        cache.files.remove(streamId);
        cache.manager.remove(streamId);
    }

    /**
     * Synchronized so each manager class gets exactly one instance. It needs an accessible
     * no-argument constructor; a failure is rethrown unchecked.
     */
    private synchronized static DataStreamCache getDataStreamCache(Class<? extends DataStreamManager> da) {
        DataStreamCache cache = managers.get(da);
        if (cache==null){
            try {
                cache = new DataStreamCache(da.newInstance());
            } catch (Exception e) {
                throw new RuntimeException("Error of create DataStreamManager: " + e, e);
            }
            managers.put(da, cache);
        }
        return cache;
    }

    private static class DataStreamCache {
        private final DataStreamManager manager;
        private final Map<String, File> files;

        private DataStreamCache(DataStreamManager manager){
            this.manager = manager;
            // Concurrent map, because save, load and remove use it outside the class lock.
            files = new ConcurrentHashMap<String, File>();
        }
    }

}
