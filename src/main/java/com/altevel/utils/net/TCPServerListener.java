package com.altevel.utils.net;

/**
 * Слушатель клиентов {@link TCPServerSocket TCPServerSocket'а}
 */
public interface TCPServerListener extends TCPClientListener {
    /**
     * Вызывается {@link TCPServerSocket TCPServerSocket`ом} в момент истановки связи с новым клиентом.
     *
     * @param socket созданный сокет клиента
     */
    void onClientAccepted(TCPClientSocket socket);
}
