package com.altevel.utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Доработанный интерфейс
 */
public interface TCPClientListener2 extends TCPClientListener
{

   /**
    * Обработка собщений с сервера
    *
    * @param con серверное соединение
    * @param message полученное сообщение
    * @param in поток данных, переданных с сообщением
    * @param <X> тип сообщения
    */
   <X extends Serializable>void onMessageRecieved(TCPClientSocket con, X message, InputStream in) throws IOException;

}
