/*
 * Stand-in for the calc engine's environment of one run: the run log entity and its id (ctxId),
 * the class names of the run's steps in order, and the 1-based index of the step that runs now.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.List;

public class ExecutionEnv {

    private final String logEntityNumber;

    private final long ctxId;

    private final List<String> stepClassNames;

    private int currentStepIdx;

    public ExecutionEnv(String logEntityNumber, long ctxId, List<String> stepClassNames) {
        this.logEntityNumber = logEntityNumber;
        this.ctxId = ctxId;
        this.stepClassNames = stepClassNames;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    public long getCtxId() {
        return ctxId;
    }

    public List<String> getStepClassNames() {
        return stepClassNames;
    }

    public int getCurrentStepIdx() {
        return currentStepIdx;
    }

    public void setCurrentStepIdx(int currentStepIdx) {
        this.currentStepIdx = currentStepIdx;
    }
}
