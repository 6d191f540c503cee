/*
 * Report parameters with event autoSkip, copying the activity's target text into the inherited p8
 * field.
 */
package app.update;

import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.ic.Params;

public class AutoSkipParams extends Params {
    public final MainActivity activity;
    public  AutoSkipParams(final MainActivity activity) {
        this.activity = activity;
        event = "autoSkip";
        p8 = activity.getTargetText();
    }
}
