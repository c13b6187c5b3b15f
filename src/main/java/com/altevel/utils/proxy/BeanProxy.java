/*
 * Marks beans whose property values live in a map, set by initData and returned by _data.
 */
package com.altevel.utils.proxy;

import java.io.Serializable;
import java.util.Map;

public interface BeanProxy extends Serializable
{
  void initData(Map<String, Object> data) ;
  Map<String, Object> _data();
}
