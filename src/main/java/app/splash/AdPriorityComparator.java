package app.splash;

import java.util.Comparator;

import app.json.model.SplashConfig;

public class AdPriorityComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        final int priority1 = ((SplashConfig.SplashItem) obj1).right;
        final int priority2 = ((SplashConfig.SplashItem) obj2).right;


        return priority2 - priority1;
    }

    public AdPriorityComparator(AdManager manager) {}
}
