/*
 * Abstract base that keeps the connection passed to it for subclasses to use.
 */
package com.altevel.sql.oracle;

import java.sql.Connection;

public abstract class OraPackage {

   protected final Connection con;

   protected OraPackage(Connection con) {
       this.con = con;
   }
}
