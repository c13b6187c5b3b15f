package com.altevel.utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Представляет собой сервер клиентских сокетов.
 * <p>
 * <p>Кидает при создании исключение {@link IOException}.</p>
 * <h3>Пример использования:</h3>
 * <pre>
 * // серверный сокет для обработки клиентов
 * TCPServerSocket server = new TCPServerSocket(9000, new {@link TCPServerListener } () {
 * &nbsp;&nbsp;&nbsp;&nbsp;{@code public void onClientAccepted(final TCPClientSocket socket) {   }}
 * &nbsp;&nbsp;&nbsp;&nbsp;{@code public void onClientClosed(final TCPClientSocket socket) {   }}
 * &nbsp;&nbsp;&nbsp;&nbsp;{@code public void onMessageRecieved(final TCPClientSocket socket, final X message) {   }}
 * &nbsp;&nbsp;&nbsp;&nbsp;{@code public void onMessageRecieved(final TCPClientSocket socket, final X message, final InputStream input) throws IOException {   }}
 * });
 * ...
 * // Сервер прекратит работу после выполнения - можно закрывать сокет
 * server.close();
 * </pre>
 *
 * @see TCPClientSocket
 */
public class TCPServerSocket {
    private static final Logger logger = LoggerFactory.getLogger(TCPServerSocket.class);
    private final ServerSocket socket;
    private final TCPServerConfig config;
    private final TCPServerListener listener;
    private final Set<TCPClientSocket> clients;
    private boolean active;

    /**
     * Создаёт сервер клиентских сокетов на указаном порту с настройками по умолчанию.
     *
     * @param port     порт
     * @param listener слушатель сообщений клиента сервера
     *
     * @throws IOException если не удалось создать серверный сокет
     * @see TCPServerSocket#TCPServerSocket(TCPServerConfig, TCPServerListener)
     */
    public TCPServerSocket(int port, TCPServerListener listener) throws IOException {
        this(new TCPServerConfig().setPort(port), listener);
    }

    /**
     * Создаёт сервер клиентских сокетов по переданной конфигурации.
     *
     * @param config   конфигурация
     * @param listener слушатель сообщений клиента сервера
     *
     * @throws IOException если не удалось создать серверный сокет
     */
    public TCPServerSocket(TCPServerConfig config, final TCPServerListener listener) throws IOException {
        this.config = config;
        this.socket = new ServerSocket(config.getPort());
        this.clients = Collections.synchronizedSet(new HashSet<TCPClientSocket>());
        this.socket.setSoTimeout(config.getAcceptTimeOut() * 1000);
        active = true;
        this.listener = new TCPServerListener2() {
            public void onClientClosed(TCPClientSocket socket) {
                TCPServerSocket.this.clients.remove(socket);
                listener.onClientClosed(socket);
            }

            public void onClientAccepted(TCPClientSocket socket) {
                listener.onClientAccepted(socket);
            }

            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, final X message) {
                listener.onMessageRecieved(socket, message);
            }

            @Override
            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message, InputStream input) throws IOException {
                if (listener instanceof TCPClientListener2) {
                    ((TCPClientListener2) listener).onMessageRecieved(socket, message, input);
                } else {
                    input.close();
                    listener.onMessageRecieved(socket, message);
                }
            }
        };
        new Thread() {
            public void run() {
                while (active) {
                    Socket client;
                    try {
                        client = socket.accept();
                    } catch (Exception e) {
                        client = null;
                    }
                    if (client != null) {
                        if ((config.getClientLimit() != 0) && (clients.size() >= config.getClientLimit())) {
                            try {
                                client.close();
                            } catch (IOException e) {
                                logger.warn("Socket close error:" + e, e);
                            }
                        } else {
                            TCPClientSocket socket;
                            try {
                                socket = new TCPClientSocket(client, config, TCPServerSocket.this.listener);
                            } catch (IOException e) {
                                socket = null;
                                logger.warn("Create TCPClientSocket error:" + e, e);
                            }
                            if (socket != null) {
                                clients.add(socket);
                                listener.onClientAccepted(socket);
                                socket.start();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Записывает сообщение всем присоединёным клиентам.
     *
     * @param message записываемый объект
     * @param <X>     класс записываемого объекта
     */
    public <X extends Serializable> void send(X message) {
        // копия: при ошибке отправки клиент удаляется из clients
        TCPClientSocket[] array = clients.toArray(new TCPClientSocket[0]);
        for (TCPClientSocket socket : array) {
            try {
                socket.send(message);
            } catch (IOException e) {
                socket.close();
            }
        }
    }

    /**
     * Закрывает сервер и отключает всех клиентов.
     */
    public void close() {
        if (active) {
            active = false;
            TCPClientSocket[] array = clients.toArray(new TCPClientSocket[0]);
            for (TCPClientSocket socket : array) {
                socket.close();
            }
            try {
                this.socket.close();
            } catch (IOException e) {
                logger.warn("ServerSocket close error:" + e, e);
            }
        }
    }

    /**
     * Возвращает серверный сокет.
     *
     * @return серверный сокет
     */
    public ServerSocket getSocket() {
        return socket;
    }

    /**
     * Возвращает конфигурацию.
     *
     * @return конфигурация
     */
    public TCPClientConfig getConfig() {
        return config;
    }
}
