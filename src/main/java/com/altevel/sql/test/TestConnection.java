/*
 * An empty public class declaring no fields, methods or constructors.
 */
package com.altevel.sql.test;

public class TestConnection {}
