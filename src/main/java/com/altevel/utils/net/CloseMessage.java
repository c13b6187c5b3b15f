package com.altevel.utils.net;

import java.io.Serializable;

/**
 * Сообщение сигнализирующий о том что сервер закрывается
 */
final class CloseMessage implements Serializable
{

}
