package com.altevel.utils.net;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import java.util.Base64;

/**
 * Получение HTTP соединения с таймаутами опредлеяемыми
 * паеметрами окружения вызова.
 */
public class HTTPConnector
{

	public static int CONNECT_TIMEOUT;
	public static int READ_TIMEOUT;

	/**
	 * The properties are given in seconds and stored in milliseconds. For example, "30" gives
	 * 30000. A missing value gives 10 s, and an unparsable one falls back to 10000.
	 */
	static
	{
		int timeout;
		try
		{
			timeout = Integer.parseInt(System.getProperty("http.connect.timeout","10"))*1000;
		}
		catch (Exception e)
		{
			timeout = 10000;
		}
		CONNECT_TIMEOUT = timeout;
		try
		{
			timeout = Integer.parseInt(System.getProperty("http.read.timeout","10"))*1000;
		}
		catch (Exception e)
		{
			timeout = 10000;
		}
		READ_TIMEOUT = timeout;
	}

	/**
	 * Возвращает http соединение без прокси сервера
	 *
	 * @param url адрес
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(String url) throws IOException
	{
		return getConnection(url, null);
	}

	/**
	 * Возвращает http соединение с удаленным сервером
	 *
	 * @param url адрес
	 * @param proxy прокси сервер
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(String url, Proxy proxy) throws IOException
	{
		return getConnection(new URL(url), proxy);
	}

	/**
	 * Возвращает http соединение с удаленным сервером
	 *
	 * @param url адрес
	 * @param proxy прокси сервер
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(URL url, Proxy proxy) throws IOException
	{
		return getConnection(url, proxy, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	/**
	 * Возвращает http соединение без прокси сервера
	 *
	 * @param url адрес
	 * @param connect таймаут на соединение
	 * @param read таймаут на данные
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(String url, int connect, int read) throws IOException
	{
		return getConnection(url, null, connect, read);
	}

	/**
	 * Возвращает http соединение с удаленным сервером
	 *
	 * @param url адрес
	 * @param proxy прокси сервер
	 * @param connect таймаут на соединение
	 * @param read таймаут на данные
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(String url, Proxy proxy, int connect, int read)
		throws IOException
	{
		return getConnection(new URL(url), proxy, connect, read);
	}

	/**
	 * Возвращает http соединение с удаленным сервером
	 *
	 * @param url адрес
	 * @param proxy прокси сервер
	 * @param connect таймаут на соединение
	 * @param read таймаут на данные
	 * @return соединение
	 * @throws IOException Ошибка соединения
	 */
	public static HttpURLConnection getConnection(URL url, Proxy proxy, int connect, int read)
		throws IOException
	{
		final HttpURLConnection con;
		if (proxy == null)
			con = (HttpURLConnection) url.openConnection();
		else
		{
			// The fully qualified name is needed because the nested Proxy class shadows
			// java.net.Proxy. The tunnel is always of HTTP type.
			con = (HttpURLConnection) url.openConnection
				(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
			if(proxy.user != null)
			{
				//авторизация на прокси
				if("HTTP".equalsIgnoreCase(url.getProtocol()))
				{
					// For plain HTTP the credentials go as a Basic Proxy-Authorization header on
					// this connection only. For example, "u:p" becomes "dTpw".
					Base64.Encoder encoder = Base64.getEncoder();
					String auth = encoder.encodeToString((proxy.user+":"+proxy.password).getBytes());
					con.setRequestProperty("Proxy-Authorization", "Basic "+auth);
				}
				//для остальных протоколов авторизация через Authenticator
				else
				{
					// Set on this connection only, and answered only when the proxy asks.
					con.setAuthenticator(new Authenticator()
					{
						@Override
						protected PasswordAuthentication getPasswordAuthentication()
						{
							return getRequestorType() == RequestorType.PROXY
								? new PasswordAuthentication(proxy.user, proxy.password.toCharArray()) : null;
						}
					});
				}

			}

		}
		//двоичное соединение
		con.setDoInput(true);
		// Output is enabled on every connection. Under HttpURLConnection, writing a body makes a
		// default GET request go out as POST.
		con.setDoOutput(true);
		//время ожидания соединения
		con.setConnectTimeout(connect);
		//время ожидания получения данных
		con.setReadTimeout(read);
		return con;
	}

	/**
	 * Определение адреса по которому используется прокси сервер
	 * для установки соединения
	 */
	public static class Proxy
	{

		/**
		 * Connection settings only. The nested Proxy class is turned into a java.net.Proxy by
		 * getConnection.
		 */
		private final String host;
		private final int port;

		private String user;
		private String password;

		public Proxy(String host, int port)
		{
			this.host = host;
			this.port = port;
		}

		public void setUser(String user, String password)
		{
			this.user = user;
			this.password = password;
		}
	}

}
