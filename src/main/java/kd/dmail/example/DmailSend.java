/*
 * Small runnable client that shows the Dmail handle in use: each method takes the shared handle
 * from the factory, logs in with the fields below, does one send, sent-check or log download, logs
 * out and prints the outcome. Login errors are only printed, so a failed login leaves the session
 * null for the later steps. Running main executes only the log download.
 */
package kd.dmail.example;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import kd.dmail.bean.Message;
import kd.dmail.handle.DmailHandle;
import kd.dmail.handle.DmailHandleFactory;
import kd.dmail.socket.Session;

public class DmailSend {
	
	/**
	 * The host can be overridden with the dmail.ip system property; otherwise the built-in default
	 * address is used.
	 */
	private String ip = System.getProperty("dmail.ip", "192.168.200.163");
	private int	port = DmailHandleFactory.DEFAULT_PORT;
	private String username ="示例1.用户";
	private String password ="PASSWORD_PLACEHOLDER";
	
	public void sendMail() {
		DmailHandle handle = DmailHandleFactory.getInstance();
		Session session = null;
		try {
			// On UnknownHostException or IOException the stack trace is printed and session stays
			// null.
			session = handle.login(ip, port, username, password);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Message message = null;
		// Sending and logout happen only with a live session, so message stays null when login
		// failed.
		if(session!=null) {
			Vector<String> attachFilePaths = new Vector<String>();
			attachFilePaths.add("C:\\Users\\user\\Desktop\\邮件\\附件\\classpath");
			String ehFilePath = "C:\\Users\\user\\Desktop\\邮件\\DMail_20140227_145841.eh";
			message = handle.sendDmail(session, ehFilePath, attachFilePaths);
			//退出登录
			handle.loginOut(session);
		}
		// Null here means login failed, and there is nothing to report.
		if(message==null) {
			return;
		}
		// A code of 1 counts as success; any other code prints the message's error text instead.
		if(message.getCode()==1) {
			System.out.println("发送成功！");
		} else {
			System.out.println(message.getErrorMsg());
		}
	}
	
	/**
	 * 判断邮件是否发送成功
	 */
	public void checkSent() {
		DmailHandle handle = DmailHandleFactory.getInstance();
		Session session = null;
		try {
			session = handle.login(ip, port, username, password);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		StringBuilder errorMsg = new StringBuilder();
		// The handle reports why the check failed by appending to errorMsg, which is printed after
		// logout.
		boolean flag = handle.isMailSent(session, "DMail_20140227_145841.eh", "示例2.用户", errorMsg);
		handle.loginOut(session);
		if(flag) {
			System.out.println("发送成功");
		} else {
			System.out.println("发送失败"+errorMsg.toString());
		}
	}
	
	/**
	 * 获取日志
	 */
	public void getLog() {
		DmailHandle handle = DmailHandleFactory.getInstance();
		Session session = null;
		try {
			session = handle.login(ip, port, username, password);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Vector<String> logFileNames = new Vector<String>();
		// Log files for the given year, month and day are requested into the local directory, and
		// logout follows regardless of the result.
		Message message = handle.getLogFile(session, 2014, 2, 27, "C:\\Users\\user\\Desktop\\dmail\\log", logFileNames);
		handle.loginOut(session);
		if(message.getCode()==1) {
			System.out.println("日志接收成功");
		} else {
			System.out.println(message.getErrorMsg());
		}
	}
	
	public static void main(String[] args) {
		DmailSend send = new DmailSend();
		send.getLog();
	}
}
