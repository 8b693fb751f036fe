/*
 * Stand-in for the host platform's operation result: successful while it holds no error.
 */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors;

    public OperationResult(List<IOperateInfo> errors) {
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
