package com.altevel.utils.jta;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Имлементация транзакции для JTA
 */
class XASet extends ArrayList<XASet.Entry>
{

   private static final Logger logger = LoggerFactory.getLogger(XASet.class);

   private final XID id;

   /**
    * Конструктор трнзакции
    *
    * @param id идентификатор транзакции
    */
   public XASet(XID id)
   {
      this.id = id;
   }

   /**
    * Добавляется указанное соединение к транзакции
    *
    * @param con соединение
    * @return возвращает true если соединение добавлено, false если оно уже участвует в транзакции
    * @throws SQLException           ошибка получения ресурса соединения
    * @throws XAException            ошибка инициализации транзакции в драйвере
    */
   public boolean append(XAConnection con) throws SQLException, XAException
   {
      // The branch index is the current size, so entries get 0, 1, 2… in enlistment order.
      // Resources are compared with equals, so a resource that is already enlisted is not added
      // again and is not started twice.
      Entry entry = new Entry(id.getId(size()), con.getXAResource());
      if ((!contains(entry)) && (super.add(entry)))
      {
         // The branch is started only after the entry is stored, so every started resource is also
         // ended, prepared and rolled back with the set.
         entry.res.start(entry.xid, XAResource.TMNOFLAGS);
         return true;
      }
      return false;
   }

   /**
    * Завершение транзакции с флагом успешности
    *
    * @throws XAException завершилось с ошибкой
    */
   public void end() throws XAException
   {
      end(XAResource.TMSUCCESS);
   }

   /**
    * Завершение транзакции
    *
    * @param flag флаг завершения
    * @throws XAException завершилось с ошибкой
    */
   public void end(int flag) throws XAException
   {
      // All entries are ended even if one fails. Only the first error is rethrown; the rest are
      // just logged.
      XAException exception = null;
      for (Entry entry : this)
      {
         try
         {
            entry.res.end(entry.xid, flag);
         } catch (XAException e)
         {
            logger.error("Error of end transaction:" + e);
            if (exception == null)
               exception = e;
         }
      }
      if (exception != null)
         throw exception;
   }

   /**
    * Подготовка транзакции
    *
    * @throws XAException завершилось с ошибкой
    */
   public void prepare() throws XAException
   {
      // Stops at the first entry that votes neither OK nor read-only. Entries already prepared are
      // left for the caller's rollback.
      for (Entry entry : this)
      {
         entry.state = entry.res.prepare(entry.xid);
         if ((entry.state != XAResource.XA_OK) && (entry.state != XAResource.XA_RDONLY))
            throw new XAException("Error of prepare connection:" + entry.state);
      }
   }

   /**
    * Завершение транзакции приниает решение о комичивании
    *
    * @throws XAException завершилось с ошибкой
    */
   public void commit() throws XAException
   {
      // Only XA_OK entries are committed. A read-only vote already finished that branch at
      // prepare. The false flag means two-phase commit, matching the prepare step. Like
      // rollback, every entry is tried and only the first failure is rethrown.
      XAException exception = null;
      for (Entry entry : this)
      {
         if (entry.state == XAResource.XA_OK)
         {
            try
            {
               entry.res.commit(entry.xid, false);
            } catch (XAException e)
            {
               logger.error("Error of commit:" + e);
               if (exception == null)
                  exception = e;
            }
         }
      }
      if (exception != null)
         throw exception;
   }

   /**
    * Завершение транзакции на прием решения об откате
    *
    * @throws XAException завершилось с ошибкой
    */
   public void rollback() throws XAException
   {
      // Like end, this tries every entry and rethrows only the first failure.
      XAException exception = null;
      for (Entry entry : this)
      {
         try
         {
            entry.res.rollback(entry.xid);
         } catch (XAException e)
         {
            logger.error("Error of rollback:" + e);
            if (exception == null)
               exception = e;
         }
      }
      if (exception != null)
         throw exception;
   }

   /**
    * Хранилище соединения участвующего в транзакции
    */
   public class Entry
   {
      private final Xid xid;
      private final XAResource res;
      private int state;

      /**
       * Конструктор элементент списка транзакции
       *
       * @param xid входящий идентификатор транзакции
       * @param res ссылка на ресурс соединения
       */
      private Entry(Xid xid, XAResource res)
      {
         this.xid = xid;
         this.res = res;
      }

      @Override
      public int hashCode()
      {
         // Identity is the resource alone, not the xid, so two entries for the same resource are
         // equal whatever their branch index.
         return res.hashCode();
      }

      @Override
      public boolean equals(Object obj)
      {
         Entry entry = (Entry) obj;
         return entry.res.equals(res);
      }
   }

}
