/*
 * Holds 20 named int values as public static fields of an abstract class, rising in declaration
 * order.
 */
package resources;

/**
 * Not final, so the values can be reassigned and cannot serve as switch case labels.
 */
public abstract class ResLayouts {
  public static int layout01 = 2131558400;
  public static int layout02 = 2131558402;
  public static int layout03 = 2131558403;
  public static int layout04 = 2131558405;
  public static int layout05 = 2131558411;
  public static int layout06 = 2131558412;
  public static int layout07 = 2131558413;
  public static int layout08 = 2131558414;
  public static int layout09 = 2131558415;
  public static int layout10 = 2131558416;
  public static int layout11 = 2131558417;
  public static int layout12 = 2131558418;
  public static int layout13 = 2131558419;
  public static int layout14 = 2131558421;
  public static int layout15 = 2131558422;
  public static int layout16 = 2131558423;
  public static int layout17 = 2131558424;
  public static int layout18 = 2131558425;
  public static int layout19 = 2131558427;
  public static int layout20 = 2131558451;
}
