package com.altevel.utils.jpa.streams;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, содержит ссылку на класс хранилища данных (реализацию DataStreamManager),
 * Устанавливается как аннотация на класс или родительский класс, класс должен иметь как минимум default
 * конструктор. Если класс реализовывает класс DataStreamManager в произвольное хранилище будет добавлены 2 метода
 * getInputStream(), setInputStream(InputStream)
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataStream {

    /**
     * DataStreamHandler creates this class with newInstance, once per class. The single instance
     * is shared by all entities that name it.
     */
    public Class<? extends DataStreamManager> value();

}
