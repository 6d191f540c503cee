/*
 * Checked exception that pairs a short error code with a detail string, taken from a nested
 * exception or given directly.
 */
package app.download;

public class ActionException extends Exception {
    public String code;
    public String detail;

    public ActionException(String code, Exception nested) {
        super(nested);
        this.code = code;
        this.detail = nested.getMessage();
    }

    public ActionException(String code, String detail) {
        super(detail);
        this.code = code;
        this.detail = detail;
    }
}
