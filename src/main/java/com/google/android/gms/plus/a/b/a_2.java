/*
 * Declares a family of interfaces with no members of their own: a_2 and each nested interface
 * extend com.google.android.gms.common.data.c_2. The fully qualified name is required because
 * inside a_2 the simple name c_2 would mean the nested a_2.c_2. b_2 holds its own a_3 and b_3, and
 * its a_3 is a distinct type from a_2.a_3.
 */
package com.google.android.gms.plus.a.b;

public abstract interface a_2
  extends com.google.android.gms.common.data.c_2
{
  public static abstract interface g
    extends com.google.android.gms.common.data.c_2
  {}
  
  public static abstract interface f
    extends com.google.android.gms.common.data.c_2
  {}
  
  public static abstract interface e
    extends com.google.android.gms.common.data.c_2
  {}
  
  public static abstract interface d_2
    extends com.google.android.gms.common.data.c_2
  {}
  
  public static abstract interface c_2
    extends com.google.android.gms.common.data.c_2
  {}
  
  public static abstract interface b_2
    extends com.google.android.gms.common.data.c_2
  {
    public static abstract interface b_3
      extends com.google.android.gms.common.data.c_2
    {}
    
    public static abstract interface a_3
      extends com.google.android.gms.common.data.c_2
    {}
  }
  
  public static abstract interface a_3
    extends com.google.android.gms.common.data.c_2
  {}
}
