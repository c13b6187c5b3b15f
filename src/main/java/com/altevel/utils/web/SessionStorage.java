/*
 * Persists HTTP session attributes through a store supplied by a subclass and keyed by an id the
 * application chooses. The first listener instance to see a session event becomes the single
 * static storage. load copies stored attributes into a session and records the id under ID; save
 * later writes every attribute back under that id. Sessions are kept in a static set so that
 * destroying a session, or the whole context, saves them first.
 */
package com.altevel.utils.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SessionStorage implements HttpSessionActivationListener, HttpSessionListener, ServletContextListener {

  private static final Logger logger = LoggerFactory.getLogger(SessionStorage.class);

  public static final String ID = SessionStorage.class.getName();

  private static final Set<HttpSession> sessions = new HashSet<>();

  private static SessionStorage storage;

  public static void load(String id, HttpServletRequest request) {
    load(id, request.getSession());
  }

  /**
   * Runs even without a storage or id, because the final setAttribute records the id. A null id
   * removes the ID attribute under the servlet API, which makes later saves skip the session. A
   * failing load counts as no stored data.
   */
  public static void load(String id, HttpSession session) {
    if(storage != null) {
      if(id != null) {
        logger.debug("Try load session \"{}\"", id);
        HashMap<String, Object> map;
        try {
          map = storage.load(id);
        } catch (Exception e) {
          map = null;
        }
        if (map != null) {
          for(String key : map.keySet())
            session.setAttribute(key, map.get(key));
        }
      }
    }
    session.setAttribute(ID, id);
  }

  public static void save(HttpServletRequest request) {
    save(request.getSession());
  }

  /**
   * Does nothing until a storage is registered and the session has an ID attribute from load. The
   * saved map includes the ID entry itself, and failures are printed and not rethrown.
   */
  public static void save(HttpSession session) {
    logger.debug("Save session {} in storage {}", session, storage);
    final String id;
    if (storage != null) {
      id = (String) session.getAttribute(ID);
      logger.debug("Try save session \"{}\"", id);
      if (id != null) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        Enumeration<String> en = session.getAttributeNames();
        while (en.hasMoreElements()) {
          String key = en.nextElement();
          map.put(key, session.getAttribute(key));
        }
        try {
          storage.save(id, map);
        } catch (Exception e) {
          System.out.println("Error of save session data:" + e);
        }
      }
    }
  }

  public void sessionDidActivate(HttpSessionEvent event) {
    // The first instance to receive an event becomes the shared storage; any other instance throws
    // here, so only one SessionStorage subclass may be configured.
    if (storage == null)
      storage = this;
    else if (storage != this)
      throw new RuntimeException("Can't register more than one SessionStorage");
    synchronized (sessions) {
      sessions.add(event.getSession());
    }
  }

  public final void sessionCreated(HttpSessionEvent event) {
    if (storage == null)
      storage = this;
    else if (storage != this)
      throw new RuntimeException("Can't register more than one SessionStorage");
    synchronized (sessions) {
      sessions.add(event.getSession());
    }
  }

  public void sessionWillPassivate(HttpSessionEvent event) {
  }

  public final void sessionDestroyed(HttpSessionEvent event) {
    save(event.getSession());
    synchronized (sessions) {
      sessions.remove(event.getSession());
    }
  }

  protected abstract HashMap<String, Object> load(String id) throws Exception;

  protected abstract void save(String id, HashMap<String, Object> map) throws Exception;

  protected abstract void onContextDestroyed(ServletContextEvent event);

  protected abstract void onContextInitialized(ServletContextEvent event);

  public final void contextInitialized(ServletContextEvent event) {
    synchronized (SessionStorage.class){
      onContextInitialized(event);
    }
  }

  public final void contextDestroyed(ServletContextEvent event) {
    synchronized (SessionStorage.class){
      // Every still-tracked session is saved before onContextDestroyed runs, so the subclass
      // receives these saves before its own shutdown hook.
      synchronized (sessions){
        logger.debug("Context destroyed with sessions {}", sessions.size());
        for (HttpSession session : sessions)
          try {
            save(session);
          } catch (IllegalStateException e) { // the container has invalidated it already
            logger.debug("Session {} not saved: {}", session, e.toString());
          }
        sessions.clear();
      }
      onContextDestroyed(event);
    }
  }

}
