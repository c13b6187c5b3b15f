/*
 * Single javax.transaction.TransactionManager that holds no transaction state itself. Each call
 * goes through to the JTAUserTransaction bound to the calling thread. Callers get a dynamic proxy
 * that calls this object's same-named public methods. Only setRollbackOnly, getStatus,
 * getTransaction and setTransactionTimeout exist here, so begin, commit, rollback, suspend and
 * resume throw UnsupportedOperationException through the proxy.
 */
package com.altevel.utils.jta;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Менеджер транзакций, обеспечивающий возможность поддержки JTA
 * основаной на менеджере транзакций JDBC. Менеджера транзакций
 * инстанцируется Hibernat'ом.
 */
class JTATransactionManager implements ObjectProxy<TransactionManager>
{

   /**
    * Created once, when the class is initialised.
    */
   private static final JTATransactionManager instance = new JTATransactionManager();

   public static JTATransactionManager getInstance()
   {
      return instance;
   }

   private final TransactionManager proxy;

   private JTATransactionManager()
   {
      proxy = (TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]
      {
            TransactionManager.class
      }, new InvocationHandler()
      {
         @Override
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
         {
            try
            {
               return JTATransactionManager.class.getMethod(method.getName(), method.getParameterTypes())
                     .invoke(JTATransactionManager.this, args);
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
   }

   @Override
   public TransactionManager getProxy()
   {
      return proxy;
   }

   public void setRollbackOnly() throws IllegalStateException, SystemException
   {
      // getUserTransaction creates the thread's holder if it is absent. The call throws
      // IllegalStateException when nothing was begun on this thread.
      JTAUserTransaction.getUserTransaction().setRollbackOnly();
   }

   public int getStatus() throws SystemException
   {
      // Returns the constant STATUS_ACTIVE without consulting the thread's transaction.
      return Status.STATUS_ACTIVE;
   }

   public Transaction getTransaction() throws SystemException
   {
      // The cast holds because getUserTransaction only creates JTAUserTransaction instances. The
      // result is null when the thread has begun nothing; otherwise it is the transaction's proxy.
      JTATransaction transaction = ((JTAUserTransaction) JTAUserTransaction.getUserTransaction()).getTransaction();
      return transaction == null ? null : transaction.getProxy();
   }

   public void setTransactionTimeout(int seconds) throws SystemException
   {
      // Forwarded to the thread's holder, which ignores it.
      JTAUserTransaction.getUserTransaction().setTransactionTimeout(seconds);
   }

}
