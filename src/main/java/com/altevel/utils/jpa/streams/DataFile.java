package com.altevel.utils.jpa.streams;

import java.io.IOException;
import java.io.InputStream;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PostRemove;
import javax.persistence.Transient;

/**
 * Helper базового класс для классов вида сущностных классов
 * содержащих ссылки на блобы от сторонних источников
 *
 */
@MappedSuperclass
public abstract class DataFile {

    /**
     * Resolved once per instance. It stays null when no class in the hierarchy carries DataStream.
     */
    @Transient
    private final DataStream da;

    @Column(name = "stream_id", length = 128, nullable = true)
    protected String streamId;

    protected DataFile() {
        Class<?> cls = getClass();
        DataStream rst = null;
        // Walks up from the runtime class, so the nearest annotated class wins.
        while (cls!=Object.class && ((rst = cls.getAnnotation(DataStream.class))==null)){
            cls = cls.getSuperclass();
        }
        da = rst;
    }

    /**
     * Возвращает файл из базы
     * Класс должен быть аннотирован DataStream, поле streamId не может быть
     * переименовано
     * rus name: Возвращает файл из базы
     * eng name: Returns a file from database
     * @return stream
     * @throws java.io.IOException если произошла ошибка бд
     */
    public InputStream getInputStream() throws IOException {
        if (da==null){
            throw new UnsupportedOperationException("To use getInputStream class must has DataStream annotation");
        }
        // A null streamId means nothing is stored; the result is null, not an empty stream.
        if (streamId==null){
            return null;
        }
        return DataStreamHandler.load(da.value(), streamId);
    }

    /**
     * Загружает файл в базу
     * Класс должен быть аннотирован DataStream, поле streamId не может быть
     * переименовано
     * rus name: Загружает данные в базу
     * eng name: Loads a file to database
     * @param file inputStream
     * @throws java.io.IOException если произошла ошибка бд
     */
    public void setInputStream(InputStream file) throws IOException {
        if (da==null){
            throw new UnsupportedOperationException("To use setInputStream class must has DataStream annotation");
        }
        // The new stream is saved first and its id replaces streamId; only then is the previous
        // stream removed, so a failed save keeps it.
        String previous = streamId;
        streamId = DataStreamHandler.save(da.value(), file);
        if (previous!=null){
            DataStreamHandler.remove(da.value(), previous);
        }
    }

    /**
     * Runs after JPA deletes the entity, removing the stored stream as well. It does nothing
     * without the annotation or an id.
     */
    @PostRemove
    public void onDelete(){
        if (da!=null && streamId!=null){
            DataStreamHandler.remove(da.value(), streamId);
        }
    }

}
