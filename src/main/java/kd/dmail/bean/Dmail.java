/*
 * Mutable holder for one mail: each field has a getter and setter that store and return the value
 * as given, with no checks. The two Vector fields keep the caller's own object, so later changes
 * to a passed-in Vector show in the mail.
 */
package kd.dmail.bean;

import java.util.Vector;

/**
 * Dmail邮件，对应EH文件的内容
 */
public class Dmail {
	private String mailName;
	/**
	 * dmailParse fills this as yyyy-MM-dd HH:mm:ss, the form EhFileTest parses it with.
	 */
	private String sendTime;
	private String title;
	private String content;
	private String sendAddr;
	private Vector<String> recvAddrs;
	/**
	 * For a mail written by buildEhFile, dmailParse gives 文件 here even though the mail never set
	 * one.
	 */
	private String transferType;
	private Vector<String> files;

	public String getMailName() {
		return mailName;
	}

	public void setMailName(String mailName) {
		this.mailName = mailName;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendAddr() {
		return sendAddr;
	}

	public void setSendAddr(String sendAddr) {
		this.sendAddr = sendAddr;
	}

	public Vector<String> getRecvAddrs() {
		return recvAddrs;
	}

	public void setRecvAddrs(Vector<String> recvAddrs) {
		this.recvAddrs = recvAddrs;
	}

	public String getTransferType() {
		return transferType;
	}

	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public Vector<String> getFiles() {
		return files;
	}

	public void setFiles(Vector<String> files) {
		this.files = files;
	}
}
