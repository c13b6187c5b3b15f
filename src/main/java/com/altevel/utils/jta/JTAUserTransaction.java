/*
 * Per-thread UserTransaction. A static ThreadLocal lazily creates one holder per thread, and that
 * holder keeps at most one JTATransaction. begin creates the transaction, and commit and rollback
 * delegate to it and then clear it. The reported status comes from the held transaction.
 */
package com.altevel.utils.jta;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Диспечер пользовательских транзакций. Так как состояние транзакции хранится в связи с потоком то
 * реально один обеъкт на каждый выполняемый поток.
 */
public class JTAUserTransaction implements UserTransaction, Status
{

   /**
    * Holders are never removed, so each thread keeps its holder for the thread's lifetime.
    */
   private static final ThreadLocal<JTAUserTransaction> thread = new ThreadLocal<JTAUserTransaction>();

   public static UserTransaction getUserTransaction()
   {
      JTAUserTransaction transaction = thread.get();
      if (transaction == null)
      {
         transaction = new JTAUserTransaction();
         thread.set(transaction);
      }
      return transaction;
   }

   private JTATransaction transaction;

   private JTAUserTransaction()
   {
   }

   public JTATransaction getTransaction()
   {
      return transaction;
   }

   public void begin() throws NotSupportedException, SystemException
   {
      // Any held transaction blocks begin, and the failure is a RuntimeException rather than
      // NotSupportedException.
      if (getStatus() != STATUS_NO_TRANSACTION)
         throw new RuntimeException("Transaction already exists");
      transaction = new JTATransaction();
   }

   public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
         SecurityException, IllegalStateException, SystemException
   {
      if (transaction == null)//если неоткрытой транзакции все нормально
         return;
      transaction.commit();
      // The field is cleared only on success. If commit fails on an XA error, the kept transaction
      // reports STATUS_NO_TRANSACTION and begin may replace it. If it fails as marked-rollback,
      // begin keeps throwing until rollback.
      transaction = null;
   }

   public void rollback() throws IllegalStateException, SecurityException, SystemException
   {
      if (transaction == null)//если неоткрытой транзакции все нормально
         return;
      transaction.rollback();
      transaction = null;
   }

   @Override
   public void setRollbackOnly() throws IllegalStateException, SystemException
   {
      // Unlike commit and rollback, this call requires a begun transaction.
      if (transaction == null)
         throw new IllegalStateException("No active transaction");
      transaction.setRollbackOnly();
   }

   @Override
   public void setTransactionTimeout(int seconds) throws SystemException
   {
      // не поддерживается
   }

   public int getStatus() throws SystemException
   {
      return transaction == null ? STATUS_NO_TRANSACTION : transaction.getStatus();
   }

}
