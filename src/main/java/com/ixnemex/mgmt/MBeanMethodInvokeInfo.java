/*
 * Serializable description of one method call on a named MBean, read by InvokeInfoReciever. The
 * constructor swaps Object.class entries of the argument types for SerialObject.class, and
 * getArgsClasses swaps them back in place on the same array.
 */
package com.ixnemex.mgmt;

import java.io.Serializable;

import se.jalrelin.javax.management.ObjectName;

public class MBeanMethodInvokeInfo
                 implements Serializable
{
 private ObjectName mBean = null;
 private String method = null;
 private Object[] args = null;
 private Class<?>[] argsClasses = null;
 private Integer returnValueNumber = null;
 private static final long serialVersionUID = 5060392129321764382L;

 public
 MBeanMethodInvokeInfo(ObjectName objectName, String m, Object[] a, Class<?>[] ac, Integer rvn) {
  // Builds a new ObjectName from the given name's domain and key properties rather than keeping
  // the caller's instance.
  mBean = new ObjectName(objectName.getDomain(), objectName.getKeyPropertyList());
  method = new String(m);
  args = a;
  argsClasses = ac;
  returnValueNumber = rvn;
  // Object.class is replaced by a serializable stand-in for transfer
  if (ac != null) {
   for (int i = 0; i < ac.length; i++) {
    if (ac[i].equals(Object.class)) {
     ac[i] = SerialObject.class;
    }
   }
  }
 }

 public Object[]
 getArgs() {
  return args;
 }

 public Class<?>[]
 getArgsClasses() {
  if (argsClasses != null) {
   for (int i = 0; i < argsClasses.length; i++) {
    if (argsClasses[i].equals(SerialObject.class)) {
     argsClasses[i] = Object.class;
    }
   }
  }
  return argsClasses;
 }

 public ObjectName
 getMBean() {
  return mBean;
 }

 public String
 getMethod() {
  return method;
 }

 public Integer
 getReturnValueNumber() {
  return returnValueNumber;
 }

} // MBeanMethodInvokeInfo
