/*
 * Stand-in for the host platform's operation options; the steps pass an empty one.
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
