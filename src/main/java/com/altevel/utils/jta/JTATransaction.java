/*
 * Runs one XA transaction over the connections enlisted through append, and exposes it as a
 * javax.transaction.Transaction through a dynamic proxy that calls the same-named public method of
 * this object. Commit first runs every synchronization's beforeCompletion. It then has the shared
 * XASet end, prepare and commit every branch. Any XAException on that path rolls all branches back
 * and reaches the caller as a SystemException. The status field tracks the lifecycle, and
 * afterCompletion callbacks receive the final outcome.
 */
package com.altevel.utils.jta;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Транзакция
 */
public class JTATransaction implements ObjectProxy<Transaction>, Status
{

   private static final Logger logger = LoggerFactory.getLogger(JTATransaction.class);

   /**
    * Interface methods with no public match here, such as enlistResource and delistResource, land
    * in the NoSuchMethodException branch and throw UnsupportedOperationException.
    */
   private final Transaction proxy;
   private final XASet set;
   /**
    * One global id for the whole transaction; XASet derives a branch id from it for each enlisted
    * connection.
    */
   private final XID id = new XID();
   private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
   /**
    * Starts as STATUS_ACTIVE, and commit proceeds only from that value.
    */
   private int status;

   /**
    * Конструктор
    */
   public JTATransaction()
   {
      proxy = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]
      {
            Transaction.class
      }, new InvocationHandler()
      {
         @Override
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
         {
            try
            {
               return JTATransaction.class.getMethod(method.getName(), method.getParameterTypes()).invoke(
                     JTATransaction.this, args);
            }
            catch (NoSuchMethodException e)
            {
               throw new UnsupportedOperationException(method.getName());
            }
            catch (InvocationTargetException e)
            {
               // the delegate's own exception, as the interface declares it
               throw e.getTargetException();
            }
         }
      });
      set = new XASet(id);
      status = STATUS_ACTIVE;
   }

   /**
    * Возвращает внешний интерфейс транзакции
    *
    * @return транзакция
    */
   @Override
   public Transaction getProxy()
   {
      return proxy;
   }

   public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
         SystemException
   {
      // Example: after setRollbackOnly the status is STATUS_MARKED_ROLLBACK, so commit throws here
      // before any synchronization or branch is touched.
      if (status != STATUS_ACTIVE)
         throw new SystemException("Transaction isnot active");
      // Synchronizations (Hibernate flushes in one) run while the transaction is still active.
      for (Synchronization synchronization : synchronizations)
         synchronization.beforeCompletion();
      status = STATUS_COMMITTING;
      try
      {
         // Branches must be ended before prepare. Prepare stores each branch's vote, which
         // set.commit uses to pick the branches to commit.
         set.end();
         set.prepare();
         try
         {
            set.commit();
         } catch (XAException e)
         {
            // A failure in the commit phase is logged separately because the other entries
            // have already committed.
            logger.error("FATAL Error on commit transaction:" + e);
            // Rethrowing sends the failure to the outer catch, which then rolls back every entry.
            throw e;
         }
         status = STATUS_COMMITTED;
         afterCompletion(STATUS_COMMITTED);
      } catch (XAException e)
      {
         // The field becomes STATUS_NO_TRANSACTION, while the callbacks are told
         // STATUS_ROLLEDBACK.
         status = STATUS_NO_TRANSACTION;
         logger.error("Error on commit, transaction will be rolled back: " + e, e);
         try
         {
            // A rollback failure is only logged, so the caller receives the original commit error.
            set.rollback();
         } catch (XAException ex)
         {
            logger.error("FATAL Error on rollback after faild commit:" + ex, ex);
         }
         afterCompletion(STATUS_ROLLEDBACK);
         throw new SystemException("Error on commit:" + e);
      }
   }

   public void rollback() throws IllegalStateException, SystemException
   {
      // The status changes before any branch is touched. On success it stays STATUS_ROLLING_BACK,
      // and only the callbacks receive STATUS_ROLLEDBACK.
      status = STATUS_ROLLING_BACK;
      try
      {
         set.rollback();
         afterCompletion(STATUS_ROLLEDBACK);
      } catch (Exception e)
      {
         logger.error("FATAL Error of rollback:" + e, e);
         status = STATUS_NO_TRANSACTION;
         throw new SystemException(e.toString());
      }
   }

   /**
    * Nothing is undone here; the new status only makes a later commit throw.
    */
   public void setRollbackOnly() throws IllegalStateException, SystemException
   {
      status = STATUS_MARKED_ROLLBACK;
   }

   public int getStatus() throws SystemException
   {
      return status;
   }

   public void registerSynchronization(Synchronization synchronization) throws RollbackException,
         IllegalStateException, SystemException
   {
      // Registration is accepted in any status, and a synchronization added twice is called twice.
      synchronizations.add(synchronization);
   }

   /**
    * The parameter shadows the field, so callbacks get the outcome passed in, not the current
    * field value.
    */
   private void afterCompletion(int status)
   {
      for (Synchronization synchronization : synchronizations)
         synchronization.afterCompletion(status);
   }


   public void append(XAConnection con) throws SQLException
   {
      try
      {
         // XASet starts an XA branch on the connection's resource. A resource that is already
         // enlisted is skipped, and that result is ignored here.
         set.append(con);
      } catch (XAException e)
      {
         logger.error("Error of start transaction:" + e, e);
         throw new SQLException(e.toString());
      }
   }

}
