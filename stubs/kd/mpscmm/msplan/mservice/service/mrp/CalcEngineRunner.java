/*
 * Does the calc engine's part, which these machines lack: loads a data file into the stand-in
 * store, then creates each listed step from its class name and calls doWork(env, i) with
 * i = 1, 2, ... in the order given, printing each answer on its own line. A step that throws ends
 * the run: the error is printed and the exit code is 1.
 * Usage: <data file> <run log entity> <ctxId> <step class>...
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.RecordStore;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class CalcEngineRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: <data file> <run log entity> <ctxId> <step class>...");
            System.exit(2);
        }
        RecordStore.open(Paths.get(args[0]));
        List<String> steps = Arrays.asList(args).subList(3, args.length);
        ExecutionEnv env = new ExecutionEnv(args[1], Long.parseLong(args[2]), steps);
        for (int i = 1; i <= steps.size(); i++) {
            env.setCurrentStepIdx(i);
            try {
                ICalcStep step = (ICalcStep) Class.forName(steps.get(i - 1)).getDeclaredConstructor().newInstance();
                System.out.println(i + " " + steps.get(i - 1) + ": " + step.doWork(env, i));
            } catch (Exception e) {
                System.err.println(i + " " + steps.get(i - 1) + " failed: " + e);
                System.exit(1);
            }
        }
    }
}
