package com.altevel.utils.net;

import java.io.Serializable;

/**
 * Обработчик событий соединения
 */
public interface TCPClientListener
{

   /**
    * Обработка собщений с сервера
    *
    * @param con серверное соединение
    * @param message полученное сообщение
    * @param <X> тип сообщения
    */
   <X extends Serializable>void onMessageRecieved(TCPClientSocket con, X message);

   /**
    * Закрытие соединения
    *
    * @param con закрываемое соединение
    */
   void onClientClosed(TCPClientSocket con);

}
