/*
 * Holds 12 named int values as public static, non-final fields of an abstract class, rising in
 * declaration order.
 */
package resources;

public abstract class ResStrings {
  public static int string01 = 2131755016;
  public static int string02 = 2131755023;
  public static int string03 = 2131755024;
  public static int string04 = 2131755025;
  public static int string05 = 2131755026;
  public static int string06 = 2131755027;
  public static int string07 = 2131755028;
  public static int string08 = 2131755029;
  public static int string09 = 2131755030;
  public static int string10 = 2131755031;
  public static int string11 = 2131755032;
  public static int string12 = 2131755036;
}
