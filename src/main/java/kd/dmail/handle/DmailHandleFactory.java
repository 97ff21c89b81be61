/*
 * Hands out a single shared DmailHandle backed by DmailHandelImpl, created lazily on the first
 * getInstance call. Whichever getInstance overload runs first fixes the charset for the whole
 * process, because later calls return the existing instance and ignore their argument.
 */
package kd.dmail.handle;

import java.io.IOException;
import java.net.UnknownHostException;

import kd.dmail.handle.impl.DmailHandelImpl;
import kd.dmail.socket.Session;

/**
 * 通过Dmail工厂类获取操作DMAIL类DmailHandleFactory
 */
public class DmailHandleFactory {
	
	private static DmailHandle handel = null;
	public static int DEFAULT_PORT = 5677;
	private static String DEFAULT_CHARSET="GB18030";
	
	public static DmailHandle getInstance(){
		if(handel==null){
			handel = new DmailHandelImpl(DEFAULT_CHARSET);
		}
		return handel;
	}
	
	public static DmailHandle getInstance(String charset) {
		if(handel==null){
			handel = new DmailHandelImpl(charset);
		}
		return handel;
	}
	
	/**
	 * 获取Socket + session的DMAIL会话
	 */
	public static Session buildConnect(String ip,int port) 
	throws UnknownHostException, IOException{
		// The Session constructor opens the TCP connection at once, and host or I/O errors
		// propagate to the caller.
		Session session = null;
		session = new Session(ip, port);
		return session;
	}
}
