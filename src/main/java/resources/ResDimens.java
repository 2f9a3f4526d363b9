/*
 * Holds 13 named int values as public static fields of an abstract class, rising in declaration
 * order.
 */
package resources;

/**
 * Not final, so the values can be reassigned and are read at run time.
 */
public abstract class ResDimens {
  public static int dimen01 = 2131165206;
  public static int dimen02 = 2131165207;
  public static int dimen03 = 2131165225;
  public static int dimen04 = 2131165226;
  public static int dimen05 = 2131165238;
  public static int dimen06 = 2131165239;
  public static int dimen07 = 2131165243;
  public static int dimen08 = 2131165244;
  public static int dimen09 = 2131165245;
  public static int dimen10 = 2131165327;
  public static int dimen11 = 2131165328;
  public static int dimen12 = 2131165330;
  public static int dimen13 = 2131165331;
}
