/*
 * Report parameters with event set to error and data set to the given message.
 */
package app.update;

import cn.lorlemex.book.app.MainActivity;
import cn.lorlemex.book.app.ic.Params;

public class ErrorParams extends Params {
    public final String message;
    public ErrorParams(final MainActivity activity, final String message) {
        this.message = message;
        event = "error";
        data = this.message;
    }
}
