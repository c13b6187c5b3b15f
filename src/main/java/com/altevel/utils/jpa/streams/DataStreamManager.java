package com.altevel.utils.jpa.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Интерфейс для создания класса хранилища данных
 * Три метода, для сохранения, загрузки и удаления потока.
 * Использует для загрузки и сохранения классы потоков java
 * Класс должен реализоваться как Java beans имея определение по умолчанию
 * конструктора
 *
 */
public interface DataStreamManager {


    /**
     * Сохраняет потоки в базу из java класса InputStream в выбранную базу данных,
     * каждый объект в базу сопоставляется со строкой в таблице.
     * rus name: Сохраняет потоки в базу
     * eng name: Saves streams to database
     * @param stream java.io.InputStream
     * @return id объекта, используется для доступа до объекта
     * @throws java.io.IOException - ошибка связанная с доступом к базе или потокам
     */
    String save(InputStream stream) throws IOException;

    /**
     * Возвращает поток из базы в формате java класса InputStream по уникальному идентификатору объекта
     * rus name: Возвращает поток из базы
     * eng name: Returns stream from database
     * @param id уникальный id поток
     * @return InputStream
     * @throws java.io.IOException - ошибка связанная с доступом к базе или потокам
     */
    InputStream load(String id) throws IOException;

    /**
     * Удаляет поток из базы по уникальному идентификатору объекта
     * rus name: Удаляет поток из базы
     * eng name: Removes stream from database
     * @param streamId - id удаляемого потока
     */
    void remove(String streamId);
}
