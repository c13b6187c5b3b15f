package com.altevel.utils.jndi;

import com.altevel.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Класс реализует JNDI Context и предназначен для эмуляции JNDI дерева при тестировании, или работы на локальной машине. 
 * Данный класс держит экземпляр Context и хранит объекты по имени, строка подключения при этом игнорируется
 * 
 */
public class LocalContext implements InitialContextFactory {
	/**
	 * Shared by every context this factory hands out, so a bind is visible to all later lookups in
	 * the JVM.
	 */
	private static HashMap<String, Object> map = new HashMap<String, Object>();
	private static Context context;

	/** Метод возвращяет JNDI Context использующий локальный контекст
	 * 
	 * @return JNDI контекст инициирующий данный класс.
	 * @throws NamingException ошибка инициализации JNDI дерева
	 */
	public static Context getLocalContext() throws NamingException{
		// Sets the JVM-wide property, so every later new InitialContext() also resolves here;
		// lookup("") then yields the proxy itself.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LocalContext.class.getName());
		InitialContext initContext = new InitialContext();
		return (Context) initContext.lookup("");
	}
	
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		// The environment is ignored; one proxy is built on first use and returned to every
		// caller.
		if (context == null) {
			context = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if ("lookup".equals(method.getName())) {
						// toString covers both lookup(String) and lookup(Name); a null or empty
						// name returns the context itself.
						String key = args == null ? "" : args.length == 0 ? "" : args[0].toString();
						if (Utils.empty(key)) {
							return context;
						}
						return map.get(key);
					} else if ("bind".equals(method.getName())) {
						// A repeated bind replaces the earlier value; every other Context method
						// returns null.
						map.put(args[0].toString(), args[1]);
					} else if ("toString".equals(method.getName())) {
						return this.toString();
					}
					return null;
				}
			});
		}
	
		return context;
	}
}
