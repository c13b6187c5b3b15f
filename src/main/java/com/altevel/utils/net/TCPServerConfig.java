package com.altevel.utils.net;

/**
 * Представляет конфигурацию сервера клиентских сокетов.
 *
 * @see TCPClientConfig
 */
public class TCPServerConfig extends TCPClientConfig<TCPServerConfig> {
    private int port = 0;
    private int clientLimit = 0;
    private int acceptTimeOut = 10;

    /**
     * Возвращает порт.
     * <p>
     * <p>По умолчанию - 0 (свободный порт).</p>
     *
     * @return порт
     */
    public int getPort() {
        return port;
    }

    /**
     * Устанавливает порт.
     *
     * @param port порт
     *
     * @return this
     *
     * @throws IllegalArgumentException если порт меньше нуля
     */
    public TCPServerConfig setPort(int port) {
        if (port < 0) {
            throw new IllegalArgumentException("port must by positive or zero");
        }
        this.port = port;
        return this;
    }

    /**
     * Возвращает максимальное колличество клиентов сервера.
     * <p>
     * <p>По умолчанию - 0 (бесконечно).</p>
     *
     * @return максимальное колличество клиентов сервера
     */
    public int getClientLimit() {
        return clientLimit;
    }

    /**
     * Устанавливает максимальное колличество клиентов сервера.
     *
     * @param clientLimit максимальное колличество клиентов сервера
     *
     * @return this
     *
     * @throws IllegalArgumentException если значение меньше нуля
     */
    public TCPServerConfig setClientLimit(int clientLimit) {
        if (clientLimit < 0) {
            throw new IllegalArgumentException("clientLimit must by positive or zero");
        }
        this.clientLimit = clientLimit;
        return this;
    }

    public int getAcceptTimeOut() {
        return acceptTimeOut;
    }

    public TCPServerConfig setAcceptTimeOut(int acceptTimeOut) {
        if (acceptTimeOut < 0) {
            throw new IllegalArgumentException("acceptTimeOut must by positive or zero");
        }
        this.acceptTimeOut = acceptTimeOut;
        return this;
    }
}
