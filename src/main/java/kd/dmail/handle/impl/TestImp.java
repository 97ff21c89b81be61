/*
 * Builds an in-memory Dmail with a title, content, one recipient, a sender and three attachment
 * file names, then asks the shared handle to write it out as an EH file in a local directory.
 */
package kd.dmail.handle.impl;

import java.util.Vector;

import kd.dmail.bean.Dmail;
import kd.dmail.handle.DmailHandle;
import kd.dmail.handle.DmailHandleFactory;

public class TestImp {
	public static void main(String[] args) {
		DmailHandle handle = DmailHandleFactory.getInstance();
		Dmail mail =new Dmail();
		mail.setTitle("title");
		mail.setContent("content");
		Vector<String> recvAddrs= new Vector<String>();
		recvAddrs.add("演示1.用户");
		mail.setRecvAddrs(recvAddrs);
		mail.setSendAddr("演示1.pms");
		
		Vector<String> filePaths=new Vector<String>();
		filePaths.add("aaass.txt");
		filePaths.add("新建文本文档.txt");
		filePaths.add("新建文本文档2.txt");
		
		mail.setFiles(filePaths);
		StringBuilder msg = new StringBuilder();
		// The returned EH file name is discarded, so any failure shows up only in msg, which is
		// never printed.
		handle.buildEhFile(mail, "C:\\Users\\someone\\Desktop", msg);
	}
}
