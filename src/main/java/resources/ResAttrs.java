/*
 * Holds 36 named int values as public static fields of an abstract class, read as
 * ResAttrs.attrLow01 and so on. The values rise in declaration order.
 */
package resources;

/**
 * The fields are not final, so any code may reassign them, and the compiler does not inline them
 * into callers.
 */
public abstract class ResAttrs {
  public static int attrLow01 = 2130968578;
  public static int attrLow02 = 2130968579;
  public static int attrLow03 = 2130968581;
  public static int attrLow04 = 2130968585;
  public static int attrLow05 = 2130968586;
  public static int attrLow06 = 2130968600;
  public static int attrLow07 = 2130968604;
  public static int attrLow08 = 2130968607;
  public static int attrLow09 = 2130968608;
  public static int attrLow10 = 2130968616;
  public static int attrLow11 = 2130968617;
  public static int attrLow12 = 2130968618;
  public static int attrLow13 = 2130968624;
  public static int attrLow14 = 2130968647;
  public static int attrLow15 = 2130968654;
  public static int attrLow16 = 2130968655;
  public static int attrLow17 = 2130968662;
  public static int attrLow18 = 2130968664;
  public static int attrLow19 = 2130968665;
  public static int attrLow20 = 2130968666;
  public static int attrLow21 = 2130968667;
  public static int attrLow22 = 2130968672;
  public static int attrLow23 = 2130968686;
  public static int attrLow24 = 2130968702;
  public static int attrLow25 = 2130968706;
  public static int attrLow26 = 2130968735;
  /**
   * The attrHigh values keep rising from attrLow26.
   */
  public static int attrHigh01 = 2130968752;
  public static int attrHigh02 = 2130968778;
  public static int attrHigh03 = 2130968789;
  public static int attrHigh04 = 2130968790;
  public static int attrHigh05 = 2130968796;
  public static int attrHigh06 = 2130968797;
  public static int attrHigh07 = 2130968809;
  public static int attrHigh08 = 2130968835;
  public static int attrHigh09 = 2130968857;
  public static int attrHigh10 = 2130968858;
}
