package com.altevel.utils.jta;

/**
 * Интерфейс имеющий возможность возвращать внешний интерфейс
 */
interface ObjectProxy<T>
{

   /**
    * Возвращает внешний интерфейс
    *
    * @return внешний интрфейс
    */
   T getProxy();

}
