package com.altevel.utils.jta;

import javax.transaction.xa.Xid;

/**
 * Идентификатор транзакции
 */
class XID
{

   /**
    * Computed once when the class loads and shared by every id in this JVM.
    */
   private static final String ID = Long.toHexString(System.currentTimeMillis());

   private final String id;

   /**
    * Конструктор
    */
   public XID()
   {
      //Идентификатор создается как ПВМ/время генераци/случайное число, т.к. иде должен быть уникальным
      id = ID + "x" + Long.toHexString(System.currentTimeMillis()) + "x" +
            Long.toHexString((long) (Long.MAX_VALUE * Math.random()));
   }

   /**
    * Возвращает объект идентификатора
    *
    * @param index номер под-идентификатора
    * @return объект идентификатора
    */
   public Xid getId(final int index)
   {
      // A new Xid object is built on every call. All branches share the global id bytes and differ
      // only in the appended index.
      return new Xid()
      {
         @Override
         public int getFormatId()
         {
            // Every Xid produced here uses format 1.
            return 1;//используетяс всегда единица
         }

         @Override
         public byte[] getGlobalTransactionId()
         {
            //возвращается строка идентификатора транзакции
            return id.getBytes();
         }

         @Override
         public byte[] getBranchQualifier()
         {
            //идентификатор ветки отличается номером ветки
            return (id + "x" + index).getBytes();
         }

         @Override
         public String toString()
         {
            return "xid{" + id + ", " + index + "}";
         }
      };
   }

   @Override
   public String toString()
   {
      return "XID[" + id + "]";
   }

}
