package com.altevel.utils.jpa;

import com.altevel.utils.AccessQueue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Данный класс реализует пулинг соединений с базой данных.
 *  Данный класс является оберткой для ConnectionProvider  класса, выбранного для пулинга. 
 *  Подключение данного пулинга задаеться в hibernate.cfg.xml файле.<br>
 *  Пример конфигурации :<br>
 *	 <code>&lt;property name=&quot;connection.provider_class&quot;&gt;com.altevel.utils.jpa.DataConnectionProvider&lt;/property&gt;<br>
 *	 &lt;property name=&quot;pool.size&quot;&gt;10&lt;/property&gt;<br>
 *	 &lt;property name=&quot;pool.timeout&quot;&gt;10&lt;/property&gt;<br>
 *	 &lt;property name=&quot;pool.provider&quot;&gt;org.hibernate.connection.DriverManagerConnectionProvider&lt;/property&gt;</code>
 * <br> ( параметры pool.size, pool.timeout, pool.provider не обязательны )<br>
 * 
 */
public class DataConnectionProvider implements ConnectionProvider {
	private static final Logger logger = LoggerFactory.getLogger(DataConnectionProvider.class);
	private AccessQueue queue;
	private ConnectionProvider provider;

	@Override
	public void configure(Properties props) throws HibernateException {
		try {
			// pool.provider names the wrapped ConnectionProvider class; it receives the same
			// properties, so its own connection settings still come from hibernate.cfg.xml.
			provider = (ConnectionProvider) Class.forName(props.getProperty("pool.provider", "org.hibernate.connection.DriverManagerConnectionProvider")).newInstance();
			provider.configure(props);
			// Defaults are 10 concurrent connections and timeout 30; a non-numeric value throws
			// NumberFormatException, rethrown below as HibernateException.
			queue = new AccessQueue(Integer.parseInt(props.getProperty("pool.size", "10")), Integer.parseInt(props.getProperty("pool.timeout", "30")));
		} catch (Exception e) {
			throw new HibernateException("Error of initialization ConnectionProvider:" + e, e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// A slot must be taken before the wrapped provider is asked; if none frees up within the
		// timeout the caller gets an SQLException.
		if (queue.begin()) {
			try {
				return provider.getConnection();
			} catch (SQLException | RuntimeException e) {
				// no connection came, so its slot goes back at once
				queue.finish();
				throw e;
			}
		}

		logger.error("Error of receive connection: timeout");
		throw new SQLException("Receive connection timeout error");
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		// Every connection handed out must come back here, otherwise its slot is never returned to
		// the queue.
		provider.closeConnection(conn);
		this.queue.finish();
	}

	@Override
	public void close() throws HibernateException {
		this.queue = null;
		this.provider.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return this.provider.supportsAggressiveRelease();
	}

}
