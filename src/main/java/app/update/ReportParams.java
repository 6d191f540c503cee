/*
 * Report parameters built from a SplashLoader, copying its activity's target text into p8.
 */
package app.update;

import cn.lorlemex.book.app.ic.Params;

public class ReportParams extends Params {
    public final SplashLoader owner;
    public ReportParams(final SplashLoader owner) {
        this.owner = owner;
        p8 = owner.activity.getTargetText();
    }
}
