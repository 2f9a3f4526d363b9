/*
 * Holds four named int values as public static, non-final fields.
 */
package resources;

public abstract class ResStyles {
  public static int style01 = 2131820549;
  public static int style02 = 2131820802;
  public static int style03 = 2131820814;
  public static int style04 = 2131820815;
}
