package res;

import com.mimeno.zensweeper.R;

/**
 * View and menu item ids that AdActivity looks up. Each holds the generated R id, so it follows
 * the layouts and menus.
 */
public abstract class AppIds {
  public static int searchableView = R.id.searchableView;
  public static int bannerHolder = R.id.bannerHolder;
}
