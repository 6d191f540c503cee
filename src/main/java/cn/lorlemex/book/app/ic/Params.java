/*
 * Optional per-event fields; InfoC.makeParams reads each one reflectively and reports each
 * non-null value under its field name.
 */
package cn.lorlemex.book.app.ic;

public class Params {
    public String event;
    public Object p4;
    public Object p5;
    public Object p6;
    public Object p7;
    public Object p8;
    public Object p9;
    public Object p10;
    public Object p11;
    public Object p12;
    public Object p13;
    public Object p14;
    public Object data;
    public Object error;
}
