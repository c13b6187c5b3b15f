package com.altevel.utils.net;

/**
 * Дополнительные парамтетры настройки кливнтского соединения.
 *
 * Данные параметра применяютсяк методам конструированя
 * соединения. Изменение параметров у соединений соединений
 * не происходит (речь о полях класса сокета)
 *
 * @param <T> нужен для возврата из функции в примерно одинаковых
 * параметрах для класса соединений с файлами и без
 */
public class TCPClientConfig<T extends TCPClientConfig<T>>
{

   //максимальный размер порции при чтении данных или пакет который будет или не будет пожат
   private int zipMessageSize = 512 * 1024;
   //максимально размер пакета
   private int maxMessageSize = 1024 * 1024;

   /**
    * Возвращает размер блока для чтения данных
    * а также размер пакета данных который будет
    * пакован при отправке
    *
    * @return размер порции обменных данных
    */
   public int getZipMessageSize()
   {
      return zipMessageSize;
   }

   /**
    * Устанавливает размер порции обменных данных
    *
    * @param zipMessageSize размер порции обменных данных
    *
    * @return при необходимости возвращает текущий объект. так что
    * можно писать константой цепепчку "return config.setZipMessageSize().setMaxMessageSize()
    */
   @SuppressWarnings("unchecked")
   public T setZipMessageSize(int zipMessageSize)
   {
      // Zero is accepted here; only negative values are rejected.
      if (zipMessageSize < 0)
         throw new IllegalArgumentException("zipMessageSize must by positive or zero");
      this.zipMessageSize = zipMessageSize;
      // Unchecked cast: correct only when a subclass passes itself as T.
      return (T) this;
   }

   /**
    * Возвращает максимальный размер передаваемых пакетов.
    *
    * @return максимальный размер пакета
    */
   public int getMaxMessageSize()
   {
      return maxMessageSize;
   }

   /**
    * Устанавливает максимальный размер обрабатываемых пакетов данных
    *
    * @param maxMessageSize максимальный размер пакета данных
    * 
    * @return при необходимости возвращает текущий объект. так что
    * можно писать константой цепепчку "return config.setZipMessageSize().setMaxMessageSize()
    */
   @SuppressWarnings("unchecked")
   public T setMaxMessageSize(int maxMessageSize)
   {
      // Unlike zipMessageSize, zero is rejected, so the maximum is at least one byte.
      if (maxMessageSize <= 0)
         throw new IllegalArgumentException("maxMessageSize must by positive");
      this.maxMessageSize = maxMessageSize;
      return (T) this;
   }

}
