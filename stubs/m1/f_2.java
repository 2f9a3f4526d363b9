package m1;

/**
 * Stand-in for the ad service's ad request.
 */
public class f_2 {
    public static class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}
