/*
 * Implements the client side of a binary request/response protocol for exchanging mail packages,
 * each made of an .eh description file plus attachment files. Every network operation writes a
 * 2-byte event id and its arguments to the session's DataOutputStream, then reads 4-byte codes,
 * counts, lengths and payloads back from its DataInputStream in a fixed order. Strings are sent as
 * a 4-byte length followed by bytes in the configured charset, and numbers are big-endian as
 * DataOutputStream defines. login opens the Session that every other operation takes. Received
 * files pass through saveFile, and buildEhFile and dmailParse write and read the .eh text format
 * locally.
 */
package kd.dmail.handle.impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Vector;

import kd.dmail.bean.Dmail;
import kd.dmail.bean.Message;
import kd.dmail.handle.DmailHandle;
import kd.dmail.handle.DmailHandleFactory;
import kd.dmail.socket.Session;
import kd.dmail.tools.DateUtil;

public class DmailHandelImpl implements DmailHandle {

	/**
	 * Type tags passed to saveFile; only EH_FILE adds a per-file subfolder, while the other two
	 * write straight into the given path.
	 */
	private static final String EH_FILE = "eh";
	private static final String ATTACH_FILE = "attach";
	private static final String LOG_FILE = "log";

	/**
	 * Holds the session from the most recent successful login.
	 */
	private Session connect = null;
	/**
	 * Used for every string/byte conversion in both directions and for reading .eh files, so it
	 * must match the charset the server uses.
	 */
	private String charset;

	public DmailHandelImpl(String charset) {
		this.charset = charset;
	}

	@Override
	public Session login(String ip, int port, String username, String password) throws UnknownHostException, IOException {

		Session session = DmailHandleFactory.buildConnect(ip, port);
		short eventId = 1;
		// If the charset is unsupported the length stays 0, but the later getBytes inside the
		// protocol try block throws the same exception, which is an IOException and so ends in
		// disconnect and null.
		int usernameLength = 0;
		try {
			usernameLength = username.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		int passwordLength = 0;
		try {
			passwordLength = password.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {

			dos = session.getDataOutputStream();
			dis = session.getDataInputStream();

			/**
			 * send & revice event id
			 */
			dos.writeShort(eventId);

			/**
			 * revice return mesg
			 */
			int eventReturn = dis.readInt();
			// The server acknowledges the event with 1 before credentials are sent; any other
			// value closes the connection.
			if (eventReturn != 1) {
				session.disConnect();
				return null;
			}

			// write User Name length
			dos.writeInt(usernameLength);

			// write User Name byte
			dos.write(username.getBytes(charset));

			// write password length
			dos.writeInt(passwordLength);
			// write password byte
			dos.write(password.getBytes(charset));

			/**
			 * read login result
			 */

			int mesg = dis.readInt();
			// Only a reply of 1 counts as a successful login; other values close the session and
			// return null, so callers must check for null.
			if (mesg != 1) {
				session.disConnect();
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			return null;
		}

		this.connect = session;
		return session;
	}

	@Override
	public Message dmailRecv(Session session, int type, String savePath, Vector<String> ehFileNames) {
		Message msg = new Message();
		if (session == null) {
			msg.setCode(-1);
			msg.setErrorMsg("与服务器建立连接失败");
			return msg;
		}

		// Type 1 selects event 2 and any other value selects event 3, so the initial 0x0002 is
		// always overwritten.
		short eventId = 0x0002;
		if (type == 1) {
			eventId = 2;
		} else {
			eventId = 3;
		}
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {

			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();
			/**
			 * send eventID
			 */
			dos.writeShort(eventId);
			dos.flush();
			/**
			 * read the amounts of recv file
			 */
			int fileNum = dis.readInt();
			// An empty mailbox is a success with nothing saved and ehFileNames left untouched.
			if (fileNum == 0) {
				msg.setCode(1);
				msg.setErrorMsg("success");
				return msg;
			}

			// Each record is a name length, the name bytes, a size and exactly that many content
			// bytes; readFully blocks until the whole array is filled.
			for (int i = 0; i < fileNum; i++) {
				int fileNameLength = dis.readInt();
				byte[] fileNameByte = new byte[fileNameLength];
				String fileName = "";
				dis.readFully(fileNameByte);
				fileName = new String(fileNameByte, charset);

				int fileSize = dis.readInt();
				byte[] data = new byte[fileSize];
				dis.readFully(data);

				// saveFile nests each file in a folder named after it minus its last three
				// characters, e.g. "abc.eh" is written to savePath/abc/abc.eh.
				saveFile(data, fileName, fileSize, 0, EH_FILE, savePath);
				// Names are added only after the file is written; if an IO error occurs midway,
				// files and names already handled remain while the result is -1.
				ehFileNames.add(fileName);

			}
		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			msg.setCode(-1);
			msg.setErrorMsg("接收邮件发生IO异常");
			return msg;
		}
		msg.setCode(1);
		msg.setErrorMsg("success");
		return msg;
	}

	@Override
	public Message recvDmailAttach(Session session, String ehFileName, Vector<String> attachNames, String savePath) {
		Message msg = new Message();
		short eventId = 4;
		// A null session returns code 0 here, whereas dmailRecv returns -1.
		if (session == null) {
			msg.setCode(0);
			msg.setErrorMsg("与服务器建立连接失败");
			return msg;
		}
		// On an unsupported charset the code is set to -1 but execution continues; the getBytes
		// below then throws inside the try, so the result becomes -1 with the IO message.
		int ehFileNameLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			msg.setCode(-1);
			msg.setErrorMsg("不支持的编码类型");
		}
		// The reply is read as exactly this many records, so the server must answer one record per
		// requested name.
		int attachNum = attachNames.size();

		DataInputStream dis = null;
		DataOutputStream dos = null;

		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event id
			dos.writeShort(eventId);

			// send ehFileName length
			dos.writeInt(ehFileNameLength);
			// send ehFileName
			dos.write(ehFileName.getBytes(charset));

			// send the amount of attach it want to recv
			dos.writeInt(attachNum);

			// send the name of every attach
			for (int i = 0; i < attachNum; i++) {
				// Each requested name uses the same length-prefixed layout as the .eh file name.
				dos.writeInt(attachNames.get(i).getBytes(charset).length);
				dos.write(attachNames.get(i).getBytes(charset));
			}
			dos.flush();

			// recv attachment one by one
			for (int i = 0; i < attachNum; i++) {

				// recv attach name length
				int attachNameLength = dis.readInt();
				// recv attach name
				byte[] attachNameByte = new byte[attachNameLength];
				dis.readFully(attachNameByte);
				String attachName = new String(attachNameByte, charset);
				// recv attach size
				int attachSize = dis.readInt();
				// recv attach byte
				byte[] attachData = new byte[attachSize];

				dis.readFully(attachData);

				// Attachments go beside their description file: dropping the last three characters
				// of "abc.eh" gives savePath/abc.
				String toSavePath = savePath + File.separator
						+ ehFileName.substring(0, ehFileName.length() - 3);
				// write attach to local file system
				saveFile(attachData, attachName, attachSize, 0, ATTACH_FILE, toSavePath);
			}

		} catch (IOException e) {
			// The session is closed on any IO failure, so the caller has to log in again before
			// further operations.
			session.disConnect();
			msg.setCode(-1);
			msg.setErrorMsg("接收附件发生IO异常");
			return msg;
		}

		msg.setCode(1);
		return msg;
	}

	@Override
	public Message sendDmail(Session session, String ehFilePath, Vector<String> attachFilePaths) {

		// The session must not be null; this method has no null guard and does not catch the
		// resulting exception.
		Message msg = new Message();
		short eventId = 0x0005;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();
			// write the eventId;
			dos.writeShort(eventId);

			// send the amount of files (attachments plus the dmail file)
			dos.writeInt(attachFilePaths.size() + 1);
			// The count sent just before is attachments plus one because the .eh file follows as a
			// final record with the same name/size/content layout.
			for (int i = 0; i < attachFilePaths.size(); i++) {
				File file = new File(attachFilePaths.get(i));
				// write the name length
				String fileName = file.getName();
				int fileNameLength = fileName.getBytes(charset).length;
				dos.writeInt(fileNameLength);
				// write the name
				dos.write(fileName.getBytes(charset));
				// write the file size
				int fileSize = (int) file.length();
				// The file length is narrowed to int to fit the 4-byte size field, and the server
				// expects exactly this many content bytes to follow.
				dos.writeInt(fileSize);
				// write the file content
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				// Copies in 1024-byte chunks until read returns -1, writing only the len bytes
				// actually read.
				while (true) {
					byte[] data = new byte[1024];
					int len = bis.read(data, 0, data.length);
					if (len == -1) {
						break;
					}
					dos.write(data, 0, len);
				}
				dos.flush();
				bis.close();
				fis.close();
			}

			// send dmail file
			File file = new File(ehFilePath);
			// Only the base name is transmitted; the directory part of ehFilePath stays local.
			String ehFileName = file.getName();
			// send the dmail file name length
			int fileNameLength = ehFileName.getBytes(charset).length;
			dos.writeInt(fileNameLength);
			// send dmail file name
			dos.write(ehFileName.getBytes(charset));
			// send dmail file size
			int fileSize = (int) file.length();
			dos.writeInt(fileSize);

			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			while (true) {
				byte[] data = new byte[1024];
				int len = bis.read(data);
				if (len == -1) {
					break;
				}
				dos.write(data, 0, len);
			}

			dos.flush();
			bis.close();
			fis.close();

			// recv result;
			int returnCode = dis.readInt();
			// A failure reply carries a length-prefixed error text after the code; reading it
			// fully keeps the stream positioned at the next reply, and the server's code is passed
			// through unchanged.
			if (returnCode != 1) {
				int errorMsgLength = dis.readInt();
				byte[] errorByte = new byte[errorMsgLength];
				dis.readFully(errorByte);

				msg.setCode(returnCode);
				msg.setErrorMsg(new String(errorByte, charset));
				return msg;
			}
		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			msg.setCode(-1);
			msg.setErrorMsg("发生IO异常");
			return msg;
		}
		msg.setCode(1);
		return msg;
	}

	@Override
	public Message delDmail(Session session, String ehFileName) {
		Message msg = new Message();
		if (session == null) {
			msg.setCode(0);
			msg.setErrorMsg("与服务器建立连接失败");
			return msg;
		}
		// Request layout: event 6, then the length-prefixed .eh file name; the reply is a code,
		// plus an error text when the code is not 1.
		short eventId = 0x0006;
		int ehFileNameLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			msg.setErrorMsg("不支持的编码类型");
			msg.setCode(-1);
			return msg;
		}
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event id to backend
			dos.writeShort(eventId);

			// send ehFileName length
			dos.writeInt(ehFileNameLength);
			// send ehFileName
			dos.write(ehFileName.getBytes(charset));

			// receive result from backend
			int returnCode = dis.readInt();
			// The server's own failure code is returned together with its text; an IO error yields
			// code 0 instead.
			if (returnCode != 1) {
				int errorMesLength = dis.readInt();
				byte[] errbyte = new byte[errorMesLength];
				dis.readFully(errbyte);

				msg.setCode(returnCode);
				msg.setErrorMsg(new String(errbyte, charset));
				return msg;
			}
		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			msg.setCode(0);
			msg.setErrorMsg("发生IO异常");
			return msg;
		}

		msg.setCode(1);
		return msg;
	}

	@Override
	public Message readDmail(Session session, String ehFileName) {
		Message msg = new Message();
		// Event 7 uses the same request and reply layout as delDmail, but there is no null-session
		// guard here.
		short eventId = 7;
		int ehFileNameLength = 0;
		try {
			// On an unsupported charset the length stays 0 and the getBytes inside the protocol
			// try throws, producing code 0 with the read-error message.
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event id
			dos.writeShort(eventId);

			// send ehFileName length
			dos.writeInt(ehFileNameLength);

			// send ehFileName
			dos.write(ehFileName.getBytes(charset));

			// read result
			int returnCode = dis.readInt();
			if (returnCode != 1) {
				int errorMsgLength = dis.readInt();
				byte[] errorMsg = new byte[errorMsgLength];
				dis.readFully(errorMsg);
				msg.setCode(returnCode);
				msg.setErrorMsg(new String(errorMsg, charset));
				return msg;
			}
		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			msg.setCode(0);
			msg.setErrorMsg("读邮件发生IO异常");
			return msg;
		}
		msg.setCode(1);
		return msg;
	}

	@Override
	public Message delNoRead(Session session, String ehFileName) {
		Message msg = new Message();
		// Event 8 uses the same layout as delDmail; an unsupported charset returns -1 before
		// anything is sent.
		short eventId = 0x0008;
		int ehFileNameLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			msg.setErrorMsg("不支持的编码类型");
			msg.setCode(-1);
			return msg;
		}
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();
			// send event id
			dos.writeShort(eventId);

			// send ehFileName length
			dos.writeInt(ehFileNameLength);

			// send ehFileName
			dos.write(ehFileName.getBytes(charset));

			// read result
			int returnCode = dis.readInt();
			if (returnCode != 1) {
				int errorMesLength = dis.readInt();
				byte[] errbyte = new byte[errorMesLength];
				dis.readFully(errbyte);
				// Unlike delDmail and readDmail, any server failure is reported as -1, and the
				// server's own code is dropped.
				msg.setCode(-1);
				msg.setErrorMsg(new String(errbyte, charset));
				return msg;
			}
		} catch (IOException e) {
			e.printStackTrace();
			session.disConnect();
			msg.setCode(-1);
			msg.setErrorMsg("发生IO错误");
			return msg;
		}
		msg.setCode(1);
		msg.setErrorMsg("");
		return msg;
	}

	/**
	 * Writes a received payload to disk; the file is replaced if it already exists, and when the
	 * target resolves outside savePath nothing is written and no error is raised.
	 */
	private static void saveFile(byte[] data, String fileName, int fileSize, int startPos, String fileType,
			String savePath) throws IOException {

		File file = null;
		FileOutputStream writer = null;
		String baseDir = savePath;

		if (fileType.equals(EH_FILE)) {
			// For .eh files the name minus its last three characters becomes a subfolder, so
			// "abc.eh" under base D is written to D/abc/abc.eh, and the containment check still
			// uses D.
			savePath += File.separator + fileName.substring(0, fileName.length() - 3);
		}
		file = new File(savePath, fileName);
		// A name such as "../x" resolves outside baseDir and is silently skipped, so the caller
		// still records the name and reports success.
		if (!isInsideDir(file, baseDir)) {
			return;
		}
		// Missing parent folders are created first, because FileOutputStream does not create
		// directories.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			writer = new FileOutputStream(file);
			// Every caller passes startPos 0, so the length argument equals fileSize and the whole
			// array is written.
			writer.write(data, startPos, startPos + fileSize);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first;
	 * appending "." makes the base canonicalize to the directory itself. Path.startsWith matches
	 * whole name elements, so /base2 is not inside /base, while /base itself counts. A
	 * canonicalization failure returns false.
	 */
	private static boolean isInsideDir(File file, String dir) {
		try {
			return file.getCanonicalFile().toPath().startsWith(new File(dir, ".").getCanonicalFile().toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isMailRecvd(Session session, String ehFileName, StringBuilder errorMsg) {

		if (session == null) {
			errorMsg.append("与服务端连接错误");
			return false;
		}

		// Event 12 sends the length-prefixed .eh name; a reply of 1 returns true, and any other
		// code is followed by an error text that is appended to errorMsg.
		short eventId = 12;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int ehFileNameLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {

			dos = session.getDataOutputStream();
			dis = session.getDataInputStream();

			// send event Id
			dos.writeShort(eventId);

			// send EhFilename Length
			dos.writeInt(ehFileNameLength);

			// send EhFileName
			dos.write(ehFileName.getBytes(charset));

			dos.flush();

			// receive Result
			int returnCode = dis.readInt();
			// Only code 1 means true; the error text of a failure reply is consumed so the stream
			// stays aligned.
			if (returnCode == 1) {
				return true;
			} else {
				int errorMsgLength = dis.readInt();
				byte[] msg = new byte[errorMsgLength];
				dis.readFully(msg);
				errorMsg.append(new String(msg, charset));
				return false;
			}

		} catch (IOException e) {
			errorMsg.append("发生IO错误");
			session.disConnect();
			return false;
		}

	}

	@Override
	public boolean isMailSent(Session session, String ehFileName, String sendAddr, StringBuilder errorMsg) {
		if (session == null) {
			errorMsg.append("与服务端建立连接错误");
			return false;
		}

		// An unsupported charset for the file name aborts before sending, but for the sender
		// address the length stays 0 and the later getBytes throws inside the try, producing the
		// IO error.
		int ehFileNameLength = 0;
		int sendAddrLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			errorMsg.append("不支持的编码类型");
			return false;
		}
		try {
			sendAddrLength = sendAddr.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Event 13 extends the isMailRecvd request with the length-prefixed sender address.
		short eventId = 13;

		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {

			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event Id
			dos.writeShort(eventId);
			// send ehFileNameLength
			dos.writeInt(ehFileNameLength);
			// send ehFileName
			dos.write(ehFileName.getBytes(charset));
			// send sendAddress Length;
			dos.writeInt(sendAddrLength);
			// send sendAdress
			dos.write(sendAddr.getBytes(charset));
			dos.flush();

			// recv Result;
			int returnCode = dis.readInt();
			if (returnCode == 1) {
				return true;
			} else {
				int errorMsgLength = dis.readInt();
				byte[] msg = new byte[errorMsgLength];
				dis.readFully(msg);
				errorMsg.append(new String(msg, charset));
			}
		} catch (IOException e) {
			errorMsg.append("发生IO错误");
			session.disConnect();
			return false;
		}

		// Reached only after a failure reply, so the result is false with the server's text in
		// errorMsg.
		return false;
	}

	@Override
	public Message getLogFile(Session session, int year, int month, int day, String savePath,
			Vector<String> logFileNames) {
		Message message = new Message();
		String errorMsg = "";
		// Event 14 sends year, month and day as three 4-byte ints; no range check is made on them.
		short eventId = 14;
		if (session == null) {
			errorMsg = "服务端连接错误";
			message.setCode(-1);
			message.setErrorMsg(errorMsg);
			return message;
		}
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			dos = session.getDataOutputStream();
			dis = session.getDataInputStream();
			// send event ID
			dos.writeShort(eventId);
			// send year
			dos.writeInt(year);
			// send month
			dos.writeInt(month);
			// send day
			dos.writeInt(day);
			dos.flush();

			// recv logCount
			int logCount = dis.readInt();
			// A zero or negative count is reported as -1 with a fixed message, so an empty day
			// cannot be told apart from a server-side failure.
			if (logCount <= 0) {
				errorMsg = "没有日志文件或读取日志文件错误";
				message.setErrorMsg(errorMsg);
				message.setCode(-1);
				return message;
			} else {
				for (int i = 0; i < logCount; i++) {
					int logNameLength = dis.readInt();
					byte[] logNameByte = new byte[logNameLength];
					dis.readFully(logNameByte);
					String logName = new String(logNameByte, charset);
					// collect the file name
					logFileNames.add(logName);

					// Names are collected before each file is saved, and logs use the LOG_FILE
					// tag, so saveFile writes them directly into savePath with no subfolder.
					int logFileLength = dis.readInt();
					byte[] logFileByte = new byte[logFileLength];
					dis.readFully(logFileByte);
					// write the file to local file system
					saveFile(logFileByte, logName, logFileLength, 0, LOG_FILE, savePath);

				}
			}
			message.setCode(1);
			return message;
		} catch (IOException e) {
			session.disConnect();
			errorMsg = "发生IO错误";
			// An IO failure yields code 0 and a closed session; names gathered before it stay in
			// logFileNames.
			message.setCode(0);
			message.setErrorMsg(errorMsg);
			return message;
		}
	}

	/**
	 * Writes the .eh description text for a mail and returns the generated file name, or "" with
	 * the reason appended to msg. The title, sender, recipients and attachment list must all be
	 * non-empty, while the content is not checked.
	 */
	@Override
	public String buildEhFile(Dmail mail, String savePath, StringBuilder msg) {
		StringBuilder builder = new StringBuilder();
		String ehFileName = "";
		String time = DateUtil.getNowTime("yyyy-MM-dd HH:mm:ss");
		String head = "@#顺序 属性名 属性值";
		String title = mail.getTitle();
		if (!hasValue(title)) {
			msg.append("标题为空");
			return "";
		}
		String sendAddr = mail.getSendAddr();
		if (!hasValue(sendAddr)) {
			msg.append("发送地址为空");
			return "";
		}
		String recvAddr = "";
		// Recipients are joined with single spaces, e.g. [a, b] becomes "a b", and dmailParse
		// splits them back on spaces.
		for (int i = 0; i < mail.getRecvAddrs().size(); i++) {
			if (i >= 1) {
				recvAddr += " " + mail.getRecvAddrs().get(i);
			} else {
				recvAddr += mail.getRecvAddrs().get(i);
			}
		}
		if (!hasValue(recvAddr)) {
			msg.append("接收地址为空");
			return "";
		}
		String tranfType = "文件";
		String content = mail.getContent();
		String sendAddress = mail.getSendAddr();
		Vector<String> files = mail.getFiles();
		String file = "";
		// Each attachment is wrapped in single quotes, e.g. [x, y z] gives "'x' 'y z'", so
		// dmailParse can rejoin names that contain spaces.
		for (int i = 0; i < files.size(); i++) {
			if (i == 0) {
				file = "'" + files.get(i) + "'";
			} else {
				file += " " + "'" + files.get(i) + "'";
			}
		}
		if (!hasValue(file)) {
			msg.append("附件为空");
			return "";
		}

		// Produces CRLF-separated lines: an opening tag carrying time='...', the "@#" header line,
		// numbered lines #0 to #5 each holding an index, a field name and a value, and the closing
		// tag; dmailParse matches on these field names.
		builder.append("<生产控制大区互联::传输说明 ").append("time='" + time + "'>").append("\r\n").append(head).append("\r\n")
				.append("#0 标识 " + title).append("\r\n").append("#1 发送地址 " + sendAddr).append("\r\n")
				.append("#2 接收地址 " + recvAddr).append("\r\n").append("#3 传输类型 " + tranfType).append("\r\n")
				.append("#4 内容 '" + content + "'").append("\r\n").append("#5 文件 " + file).append("\r\n")
				.append("</生产控制大区互联::传输说明>");

		// eh文件内容
		String fileContent = builder.toString();
		// 时间戳
		String fileTime = DateUtil.getNowTime("yyyyMMdd_HHmmss");
		// agentIp
		String ip = "";
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			ip = localHost.getHostAddress();
			System.out.println(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Dots are removed from the local address; if it cannot be resolved, ip stays "" and
		// contributes nothing to the name.
		String ipStr = ip.replace(".", "");
		// 线程ID
		long threadId = Thread.currentThread().getId();
		// 随机数
		int random = (int) (Math.random() * 100);

		// 生成的eh文件名
		ehFileName = sendAddress.replace(".", "") + ipStr + "_" + threadId + "_" + random + "_" + fileTime + ".eh";
		File ehFile = new File(savePath + File.separator + ehFileName.substring(0, ehFileName.length() - 3),
				ehFileName);
		if (!ehFile.exists()) {
			ehFile.getParentFile().mkdirs();

		}
		DataOutputStream dos = null;
		try {
			// Any existing file with the same name is overwritten, and the text is encoded with
			// the configured charset.
			dos = new DataOutputStream(new FileOutputStream(ehFile));
			dos.write(fileContent.getBytes(charset));
			msg.append("success");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// "success" is appended to msg only when the write succeeds; a write failure returns ""
		// without adding a reason.
		return ehFileName;
	}

	/**
	 * Reads an .eh file line by line into a Dmail, using the file's base name as the mail name;
	 * returns null with a reason in errorMsg when the file is missing or unreadable.
	 */
	@Override
	public Dmail dmailParse(String filePath, StringBuilder errorMsg) {
		// @#顺序 属性名 属性值
		Dmail dmail = new Dmail();
		File file = new File(filePath);
		dmail.setMailName(file.getName());
		String time = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file, Charset.forName(charset)));
			String line = "";
			while ((line = br.readLine()) != null) {
				// An empty line ends parsing just like the closing tag, so any lines after it are
				// ignored.
				if (line == null || line.equals("") || line.startsWith("</")) {
					break;
				} else if (line.startsWith("<")) {
					// Trims the opening tag down to its time value: from "<tag time='T'>" it takes
					// " time='T'>", then "'T'>", then "T'>", and dropping the last two characters
					// leaves "T".
					time = line.substring(line.indexOf(" "));
					time = time.substring(time.indexOf("=") + 1);
					time = time.substring(1);
					time = time.substring(0, time.length() - 2);
					dmail.setSendTime(time);
				} else if (line.startsWith("@#")) {

				} else if (line.startsWith("#")) {
					// Fields are located by their name in the second token, so their order in the
					// file does not matter; a line without at least three tokens throws an index
					// exception, which is not caught here.
					String[] arr = line.split(" ");
					if (arr[1].equals("标识")) {
						// A split limit of 3 keeps any spaces in the title as part of the value.
						dmail.setTitle(line.split(" ", 3)[2]);
					} else if (arr[1].equals("发送地址")) {
						dmail.setSendAddr(arr[2]);
					} else if (arr[1].equals("接收地址")) {
						Vector<String> recvAddrs = new Vector<String>();
						for (int i = 2; i < arr.length; i++) {
							recvAddrs.add(arr[i]);
						}
						dmail.setRecvAddrs(recvAddrs);
					} else if (arr[1].equals("传输类型")) {
						dmail.setTransferType(arr[2]);
					} else if (arr[1].equals("内容")) {
						// The content keeps its inner spaces, and the surrounding quotes are
						// stripped only when it starts with a quote.
						arr[2] = line.split(" ", 3)[2];
						if (arr[2].startsWith("'")) {
							arr[2] = arr[2].substring(1, arr[2].length() - 1);
						}
						dmail.setContent(arr[2]);
					} else if (arr[1].equals("文件")) {
						Vector<String> files = new Vector<String>();
						for (int i = 2; i < arr.length; i++) {
							// Rejoins quoted names that were split on spaces: "'a b.txt' 'c'"
							// splits into 'a, b.txt', 'c'; the first token is merged forward into
							// "a b.txt'" until a closing quote is found, then trimmed to "a
							// b.txt", and 'c' becomes "c".
							if (arr[i].startsWith("'")) {
								arr[i] = arr[i].substring(1);
								// 引号内的空格属于文件名
								while (!arr[i].endsWith("'") && i + 1 < arr.length) {
									arr[i + 1] = arr[i] + " " + arr[i + 1];
									i++;
								}
							}
							if (arr[i].endsWith("'")) {
								arr[i] = arr[i].substring(0, arr[i].length() - 1);
							}
							files.add(arr[i]);
						}
						dmail.setFiles(files);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// The file path is included in the message so the caller can see which file failed.
			errorMsg.append("未找到对应的文件(" + filePath + ")");
			return null;
		} catch (IOException e) {
			errorMsg.append("解析(" + filePath + ")" + "发生IO异常");
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return dmail;
	}

	@Override
	public void loginOut(Session socket) {
		// Disconnects only an open session; null or already closed sessions are ignored.
		if (socket != null) {
			if (!socket.isClosed()) {
				socket.disConnect();
			}
		}

	}

	/**
	 * Shared by events 16 and 17: sends the length-prefixed .eh name, then reads back one file
	 * record and saves it in its per-file subfolder. There is no null-session check here, and an
	 * IO error does not close the session.
	 */
	private Message recvEhFileByName(Session session, short eventId, String ehFileName, String savePath) {
		Message message = new Message();
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event id;
			dos.writeShort(eventId);

			// send ehFileName length;
			byte[] ehFileNameByte = ehFileName.getBytes(charset);
			dos.writeInt(ehFileNameByte.length);

			// send ehFileName
			dos.write(ehFileNameByte);

			// 接收文件名称的长度
			int fileNameLength = dis.readInt();
			// 接收文件名称
			byte[] fileNameByte = new byte[fileNameLength];
			// The returned name bytes are read only to advance the stream; the file is saved under
			// the requested ehFileName instead.
			dis.readFully(fileNameByte);

			// 接收文件的长度
			int fileSize = dis.readInt();
			// 接收文件
			byte[] data = new byte[fileSize];

			dis.readFully(data);

			saveFile(data, ehFileName, fileSize, 0, EH_FILE, savePath);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			message.setCode(-1);
			message.setErrorMsg("不支持的编码类型");
			return message;
		} catch (IOException e) {
			e.printStackTrace();
			message.setCode(-1);
			message.setErrorMsg("接收EH文件发生IO异常");
			return message;
		}
		message.setCode(1);
		return message;

	}

	/**
	 * Shared by events 18 and 19: sends the .eh name, then the server states how many attachments
	 * follow, unlike recvDmailAttach, where the caller chooses them.
	 */
	private Message downloadAllAttachByEhFileName(Session session, short eventId, String ehFileName, String savePath) {
		Message msg = new Message();
		if (session == null) {
			msg.setCode(0);
			msg.setErrorMsg("与服务器建立连接失败");
			return msg;
		}

		// On an unsupported charset the code is set to -1 but execution continues, and the
		// getBytes below then fails inside the try, giving the IO result.
		int ehFileNameLength = 0;
		try {
			ehFileNameLength = ehFileName.getBytes(charset).length;
		} catch (UnsupportedEncodingException e1) {
			msg.setCode(-1);
			msg.setErrorMsg("不支持的编码类型");
		}
		DataInputStream dis = null;
		DataOutputStream dos = null;

		try {
			dis = session.getDataInputStream();
			dos = session.getDataOutputStream();

			// send event id
			dos.writeShort(eventId);

			// send ehFileName length
			dos.writeInt(ehFileNameLength);
			// send ehFileName
			dos.write(ehFileName.getBytes(charset));
			dos.flush();

			// recv attachNum
			int attachNum = dis.readInt();

			// Every attachment goes into the folder named after the .eh file minus its last three
			// characters; a count of 0 returns success with nothing saved.
			for (int i = 0; i < attachNum; i++) {
				// recv attach name length
				int attachNameLength = dis.readInt();
				// recv attach name
				byte[] attachNameByte = new byte[attachNameLength];
				dis.readFully(attachNameByte);
				String attachName = new String(attachNameByte, charset);
				// recv attach size
				int attachSize = dis.readInt();
				// recv attach byte
				byte[] attachData = new byte[attachSize];

				dis.readFully(attachData);

				String toSavePath = savePath + File.separator
						+ ehFileName.substring(0, ehFileName.length() - 3);
				// write attach to local file system
				saveFile(attachData, attachName, attachSize, 0, ATTACH_FILE, toSavePath);

			}
		} catch (IOException e) {
			session.disConnect();
			msg.setCode(-1);
			msg.setErrorMsg("接收附件发生IO异常");
			return msg;
		}
		msg.setCode(1);
		return msg;
	}

	/**
	 * @param str
	 * @return 字符串不为null、""时，返回true;反之，返回false
	 */
	private boolean hasValue(String str) {
		if (str != null && !"".equals(str)) {
			return true;

		}
		return false;
	}

	@Override
	public Message recvEhFileReadedByName(Session session, String ehFileName, String savePath) {
		// Event 16 fetches an .eh file by name; event 17 below is the unread counterpart and
		// follows the same layout.
		short eventId = 16;
		return recvEhFileByName(session, eventId, ehFileName, savePath);
	}

	@Override
	public Message recvEhFileNoReadedByName(Session session, String ehFileName, String savePath) {
		short eventId = 17;
		return recvEhFileByName(session, eventId, ehFileName, savePath);
	}

	@Override
	public Message downloadAllAttachByReadedEhFileName(Session session, String ehFileName, String savePath) {
		// Events 18 and 19 download every attachment of an .eh file, the read and unread variants
		// respectively.
		short eventId = 18;
		return downloadAllAttachByEhFileName(session, eventId, ehFileName, savePath);
	}

	@Override
	public Message downloadAllAttachByNoReadedEhFileName(Session session, String ehFileName, String savePath) {
		short eventId = 19;
		return downloadAllAttachByEhFileName(session, eventId, ehFileName, savePath);
	}

}
