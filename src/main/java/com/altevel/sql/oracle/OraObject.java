package com.altevel.sql.oracle;

/** 
 * Интерфейс для объектов оракла.(STRUCT и ARRAY)
 */
interface OraObject {
}
