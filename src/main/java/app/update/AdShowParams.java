/*
 * Report parameters for an ad being shown; copies the activity's target text into the inherited p8
 * field.
 */
package app.update;

import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.ic.Params;

public class AdShowParams extends Params {
    public final MainActivity activity;
    public AdShowParams(final MainActivity activity) {
        this.activity = activity;
        p8 = activity.getTargetText();
    }
}
