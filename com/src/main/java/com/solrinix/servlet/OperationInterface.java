/*
 * Contract for handling a request by operation code, with a parameter and the calling user.
 */
package com.solrinix.servlet;

/**
 * 按操作码处理请求的管理器
 */
public interface OperationInterface {
	/** 未定义的操作码的处理结果 */
	Object OPERATION_NOT_DEFINED = "OPERATION_NOT_DEFINED";

	Object manageOperation(int opr, Object param, Object user) throws Exception;
}
