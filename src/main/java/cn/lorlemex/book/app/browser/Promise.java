package cn.lorlemex.book.app.browser;

import app.download.ActionException;
import app.json.JsonClass;
import app.json.JsonField;
import app.json.JsonMapper;
import app.json.JsonValue;

/**
 * One pending JavaScript call, keyed by the page's transaction id. Resolving or rejecting fills
 * stat, data and message, serializes the object with JsonMapper, and passes it to
 * BrowerContext.promise. That call delivers the JSON to the page and removes the id from the
 * pending map.
 */
@JsonClass
public class Promise {
    @JsonField
    public String id;
    @JsonField
    public String stat;
    @JsonField
    public String type;
    @JsonField
    public JsonValue data;
    @JsonField
    public String message;

    public BrowerContext mCtx;

    public Promise(BrowerContext ctx, String id) {
        this.mCtx = ctx;
        this.id = id;

        // Every answer is marked type "res" for the page-side handler.
        type = "res";
    }

    public String getId(){
        return id;
    }

    public void reject(String stat) {
        // A rejection without a message sends an empty string.
        reject(stat, "");
    }

    public void reject(String stat, String message) {
        try {
            this.stat = stat;
            this.message = message;

            JsonValue result = JsonMapper.toJsonValue(this);
            mCtx.promise(id, result.toString());
        } catch (ActionException e) {
            e.printStackTrace();
        }
    }

    public void resolve() {
        // A bare resolve sends a default JsonValue as data.
        resolve(new JsonValue());
    }

    public void resolve(JsonValue value) {
        try {
            data = value;
            // Success is signalled by stat "ok". Rejections carry their own code in stat instead.
            stat = "ok";

            JsonValue result = JsonMapper.toJsonValue(this);
            mCtx.promise(id, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
