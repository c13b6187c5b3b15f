/*
 * Hibernate TransactionManagerLookup that returns the singleton manager's proxy and ignores the
 * properties. The name and identifier lookups throw UnsupportedOperationException.
 */
package com.altevel.utils.jta;

import java.util.Properties;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.hibernate.HibernateException;
import org.hibernate.transaction.TransactionManagerLookup;

/**
 * Хранилище менеджера транзакций. Испльзуется Hibernate'ом прозрачно для пользователя
 */
public class JTATransactionManagerLookup implements TransactionManagerLookup
{

   public TransactionManager getTransactionManager(Properties properties) throws HibernateException
   {
      return JTATransactionManager.getInstance().getProxy();
   }

   public String getUserTransactionName()
   {
      throw new UnsupportedOperationException();
   }

   public Object getTransactionIdentifier(Transaction transaction)
   {
      throw new UnsupportedOperationException();
   }

}
