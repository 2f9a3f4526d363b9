/*
 * Holds 42 named int values as public static fields of an abstract class. There are 26 id fields
 * followed by 16 idHigh fields, all rising in declaration order.
 */
package resources;

/**
 * The fields are not final. They can be reassigned at run time, are not inlined into callers, and
 * cannot serve as switch case labels.
 */
public abstract class ResIds {
  public static int id01 = 2131361831;
  public static int id02 = 2131361832;
  public static int id03 = 2131361833;
  public static int id04 = 2131361836;
  public static int id05 = 2131361837;
  public static int id06 = 2131361839;
  public static int id07 = 2131361845;
  public static int id08 = 2131361847;
  public static int id09 = 2131361848;
  public static int id10 = 2131361858;
  public static int id11 = 2131361877;
  public static int id12 = 2131361884;
  public static int id13 = 2131361886;
  public static int id14 = 2131361887;
  public static int id15 = 2131361888;
  public static int id16 = 2131361890;
  public static int id17 = 2131361894;
  public static int id18 = 2131361901;
  public static int id19 = 2131361927;
  public static int id20 = 2131361938;
  public static int id21 = 2131361948;
  public static int id22 = 2131361949;
  public static int id23 = 2131361950;
  public static int id24 = 2131361953;
  public static int id25 = 2131361954;
  public static int id26 = 2131361955;
  /**
   * The idHigh values keep rising directly from id26.
   */
  public static int idHigh01 = 2131361956;
  public static int idHigh02 = 2131361957;
  public static int idHigh03 = 2131361958;
  public static int idHigh04 = 2131361959;
  public static int idHigh05 = 2131361960;
  public static int idHigh06 = 2131361962;
  public static int idHigh07 = 2131361966;
  public static int idHigh08 = 2131361970;
  public static int idHigh09 = 2131361975;
  public static int idHigh10 = 2131361976;
  public static int idHigh11 = 2131362005;
  public static int idHigh12 = 2131362006;
  public static int idHigh13 = 2131362012;
  public static int idHigh14 = 2131362013;
  public static int idHigh15 = 2131362014;
  public static int idHigh16 = 2131362016;
}
