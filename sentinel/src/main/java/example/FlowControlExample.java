/*
 * Counts calls to process and throws LimitExceedException once the count goes past limit. The
 * message names source, destination, call number and limit. main sends five calls through a limit
 * of 3 and prints which pass and which are refused.
 */
package example;

import com.alibaba.csb.sentinel.LimitExceedException;
import com.alibaba.csb.sentinel.SelfDefFlowControl;

/**
 * A SelfDefFlowControl that lets through at most limit calls, then throws LimitExceedException.
 */
public class FlowControlExample implements SelfDefFlowControl {

    private final int limit;
    private int calls;

    public FlowControlExample(int limit) {
        this.limit = limit;
    }

    public void process(String src, String srcAppKey, String dst, String dstAppKey,
            String type, String prop1, String prop2, String prop3, String prop4) {
        // The count is raised before the check and keeps rising after refusals: with limit 3,
        // calls 1–3 pass and calls 4 and 5 are refused as calls 4 and 5.
        if (++calls > limit) {
            throw new LimitExceedException(src + " -> " + dst + ": call " + calls + " is over the limit of " + limit);
        }
    }

    public static void main(String[] args) {
        SelfDefFlowControl control = new FlowControlExample(3);
        for (int i = 1; i <= 5; i++) {
            try {
                control.process("appA", "akA", "apiB", "akB", "http", null, null, null, null);
                System.out.println("call " + i + ": passed");
            } catch (LimitExceedException e) {
                System.out.println("call " + i + ": refused, " + e.getMessage());
            }
        }
    }
}
