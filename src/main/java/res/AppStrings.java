package res;

import com.mimeno.zensweeper.R;

/**
 * String resource ids that AdActivity reads. defaultTitle is the title of a screen that gives
 * none.
 */
public abstract class AppStrings {
  public static int defaultTitle = R.string.app_name;
}
