package com.altevel.utils;

public interface PropertiesReader {
  /**
   * Получить свойство
   *
   * @param name имя свойства
   * @return значение свойства
   */
  String getProperty(String name);
}
