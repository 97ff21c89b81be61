/*
 * Pairs an int code with error text; the tests see 1 for success and 0 or -1 for failures.
 */
package kd.dmail.bean;

/**
 * 服务端操作结果：code为1表示成功，其他值时errorMsg为错误信息
 */
public class Message {
	private int code;
	private String errorMsg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
