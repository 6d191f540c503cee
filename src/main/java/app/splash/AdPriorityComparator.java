/*
 * Orders splash items by descending right value. Example: right 5 versus 2 gives 2 - 5 = -3, so
 * the item with 5 comes first.
 */
package app.splash;

import java.util.Comparator;

import app.json.model.SplashConfig;

public class AdPriorityComparator implements Comparator<SplashConfig.SplashItem> {
    @Override
    public int compare(SplashConfig.SplashItem item1, SplashConfig.SplashItem item2) {
        final int priority1 = item1.right;
        final int priority2 = item2.right;


        return priority2 - priority1;
    }

    public AdPriorityComparator(AdManager manager) {}
}
