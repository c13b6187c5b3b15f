package com.altevel.utils.net;

/**
 * Расширенный слушатель сообщений клиентов {@link TCPServerSocket TCPServerSocket'а}
 *
 * @see TCPClientListener2
 */
public interface TCPServerListener2 extends TCPServerListener, TCPClientListener2   {
}
