/*
 * Stand-in for the calc engine's step interface: the engine calls doWork once per step of a run.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {

    String doWork(ExecutionEnv env, int stepIdx);
}
