/*
 * Single-method contract whose process call can reject a request by throwing LimitExceedException.
 */
package com.alibaba.csb.sentinel;

public interface SelfDefFlowControl {
    void process(String src, String srcAppKey, String dst, String dstAppKey,
            String type, String prop1, String prop2, String prop3, String prop4)
            throws LimitExceedException;
}
