/*
 * Runs each server job of the DmailHandle from DmailHandleFactory end to end against a DmailServer
 * on a free loopback port. The server is restarted for every test, with its data in that test's
 * own temp folder, so mailboxes start empty. Helpers build a mail from 示例1.用户 with two
 * attachments, send it from a fresh login, and list received mails into 收件. Tests then log in as a
 * recipient or the sender and check codes, error texts and the files left on disk.
 */
package kd.dmail.handle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dmailstub.DmailServer;
import kd.dmail.bean.Dmail;
import kd.dmail.bean.Message;
import kd.dmail.socket.Session;

/**
 * Each server job through DmailHandleFactory.getInstance(), against the stand-in server in stubs/.
 */
class ServerJobsTest {
	private static final String USER1 = "示例1.用户";
	private static final String USER2 = "示例2.用户";
	private static final List<String> ATTACHMENTS = List.of("附件一.txt", "附件二.txt");

	private final DmailHandle handle = DmailHandleFactory.getInstance();
	@TempDir
	Path dir;
	private ServerSocket serverSocket;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back through getLocalPort.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Relative path, so the tests must run from the project root; the passwords chosen in
		// login must match this file.
		File accounts = new File("stubs/accounts.properties");
		new Thread(new DmailServer(serverSocket, dir.resolve("server").toFile(), accounts)).start();
	}

	@AfterEach
	void stopServer() throws IOException {
		// Closing the socket makes the server's pending accept throw, which ends its accept loop;
		// sessions a test left open are not closed here.
		serverSocket.close();
	}

	private Session login(String user, String password) throws IOException {
		return handle.login("127.0.0.1", serverSocket.getLocalPort(), user, password);
	}

	private Session login(String user) throws IOException {
		// 示例1.用户 gets its own password and every other user gets password2.
		return login(user, USER1.equals(user) ? "PASSWORD_PLACEHOLDER" : "password2");
	}

	/** 示例1.用户 builds a mail with the two attachments; returns the .eh file */
	private Path buildMail(String... recvAddrs) throws IOException {
		Dmail mail = new Dmail();
		mail.setTitle("测试邮件");
		mail.setContent("内容");
		mail.setSendAddr(USER1);
		mail.setRecvAddrs(new Vector<String>(List.of(recvAddrs)));
		mail.setFiles(new Vector<String>(ATTACHMENTS));
		Path outbox = dir.resolve("发件");
		// Only the file name comes back; the file lands in a folder named after it without .eh,
		// e.g. X.eh goes to 发件/X/X.eh, which the return line rebuilds.
		String name = handle.buildEhFile(mail, outbox.toString(), new StringBuilder());
		for (String attachment : ATTACHMENTS) {
			// Attachments sit next to the mail folder, not inside it; send passes their paths, so
			// they need only exist before send is called.
			Files.writeString(outbox.resolve(attachment), attachment + "的内容", UTF_8);
		}
		return outbox.resolve(name.substring(0, name.length() - 3)).resolve(name);
	}

	private Message send(Path eh) throws IOException {
		Vector<String> attachPaths = new Vector<String>();
		for (String attachment : ATTACHMENTS) {
			attachPaths.add(dir.resolve("发件").resolve(attachment).toString());
		}
		// Each send logs in as 示例1.用户, the sender written into the mail, and logs out after.
		Session session = login(USER1);
		Message message = handle.sendDmail(session, eh.toString(), attachPaths);
		handle.loginOut(session);
		return message;
	}

	private Vector<String> recv(Session session, int type) {
		Vector<String> names = new Vector<String>();
		// Type 1 lists unread mails and type 2 read ones; mails are saved under 收件 and their names
		// are appended to the vector.
		assertEquals(1, handle.dmailRecv(session, type, dir.resolve("收件").toString(), names).getCode());
		return names;
	}

	@Test
	void loginChecksPasswordAndLoginOutClosesThatSession() throws IOException {
		Session first = login(USER1);
		Session second = login(USER2);
		assertNotNull(first);
		assertNotNull(second);
		// A wrong password yields null rather than an exception.
		assertNull(login(USER1, "错误密码"));
		// loginOut closes only the session it is given; the other one stays open.
		handle.loginOut(first);
		assertTrue(first.isClosed());
		assertFalse(second.isClosed());
		handle.loginOut(second);
		assertTrue(second.isClosed());
	}

	@Test
	void sentMailReachesEachRecipient() throws IOException {
		Path eh = buildMail(USER1, USER2);
		String name = eh.getFileName().toString();
		assertEquals(1, send(eh).getCode());
		for (String user : List.of(USER1, USER2)) {
			Session session = login(user);
			// Both users save into the same 收件 folder, so each copy is compared right after its
			// download, before the next user's copy overwrites it.
			assertEquals(List.of(name), recv(session, 1));
			Path received = dir.resolve("收件").resolve(eh.getParent().getFileName()).resolve(name);
			assertArrayEquals(Files.readAllBytes(eh), Files.readAllBytes(received));
			handle.loginOut(session);
		}

		// The error names the recipient that is missing from the accounts.
		Message refused = send(buildMail(USER2, "示例3.用户"));
		assertEquals(0, refused.getCode());
		assertEquals("接收地址不存在：示例3.用户", refused.getErrorMsg());
	}

	@Test
	void readMovesMailAndDeletesRemoveIt() throws IOException {
		Path eh = buildMail(USER1, USER2);
		String name = eh.getFileName().toString();
		Path mailFolder = eh.getParent().getFileName();
		send(eh);
		Session session = login(USER2);
		// Fetches the unread copy by name into 未读/<mail folder>/<name> without marking it read.
		assertEquals(1, handle.recvEhFileNoReadedByName(session, name, dir.resolve("未读").toString()).getCode());
		assertTrue(Files.exists(dir.resolve("未读").resolve(mailFolder).resolve(name)));
		// readDmail moves the mail from unread to read, so type 1 then lists nothing and type 2
		// lists it.
		assertEquals(1, handle.readDmail(session, name).getCode());
		assertEquals(List.of(), recv(session, 1));
		assertEquals(List.of(name), recv(session, 2));
		assertEquals(1, handle.recvEhFileReadedByName(session, name, dir.resolve("已读").toString()).getCode());
		assertTrue(Files.exists(dir.resolve("已读").resolve(mailFolder).resolve(name)));

		assertEquals(1, handle.delDmail(session, name).getCode());
		assertEquals(List.of(), recv(session, 2));
		Message again = handle.delDmail(session, name);
		assertEquals(0, again.getCode());
		assertEquals("邮件不存在：" + name, again.getErrorMsg());
		handle.loginOut(session);

		session = login(USER1);
		// 示例1.用户 was also a recipient and still has an unread copy; a second delNoRead fails with
		// -1, not the 0 that delDmail gives.
		assertEquals(1, handle.delNoRead(session, name).getCode());
		assertEquals(List.of(), recv(session, 1));
		again = handle.delNoRead(session, name);
		assertEquals(-1, again.getCode());
		assertEquals("邮件不存在：" + name, again.getErrorMsg());
		handle.loginOut(session);
	}

	@Test
	void attachmentsAreSavedWithTheirContents() throws IOException {
		Path eh = buildMail(USER2);
		String name = eh.getFileName().toString();
		send(eh);
		Session session = login(USER2);
		Path byName = dir.resolve("按名称");
		Path noReaded = dir.resolve("未读附件");
		Path readed = dir.resolve("已读附件");
		// Three routes to the same two attachments; the read-box route works only after readDmail
		// has moved the mail there.
		assertEquals(1, handle.recvDmailAttach(session, name, new Vector<String>(ATTACHMENTS), byName.toString()).getCode());
		assertEquals(1, handle.downloadAllAttachByNoReadedEhFileName(session, name, noReaded.toString()).getCode());
		handle.readDmail(session, name);
		assertEquals(1, handle.downloadAllAttachByReadedEhFileName(session, name, readed.toString()).getCode());
		handle.loginOut(session);
		for (Path saved : List.of(byName, noReaded, readed)) {
			for (String attachment : ATTACHMENTS) {
				// Each target folder gets a subfolder named like the mail folder.
				assertEquals(attachment + "的内容", Files.readString(saved.resolve(eh.getParent().getFileName()).resolve(attachment), UTF_8));
			}
		}
	}

	@Test
	void sentAndReceivedAreAnswered() throws IOException {
		Path eh = buildMail(USER2);
		String name = eh.getFileName().toString();
		Session receiver = login(USER2);
		StringBuilder errorMsg = new StringBuilder();
		// Before the send, the check fails and writes its reason into the builder.
		assertFalse(handle.isMailRecvd(receiver, name, errorMsg));
		assertEquals("没有收到邮件：" + name, errorMsg.toString());
		send(eh);
		// The receiver's session, opened before the send, sees the mail delivered through the
		// sender's separate session.
		assertTrue(handle.isMailRecvd(receiver, name, new StringBuilder()));
		handle.loginOut(receiver);

		Session sender = login(USER1);
		// The check is per mail and recipient, so it fails for 示例1.用户, who was not a recipient of
		// this mail.
		assertTrue(handle.isMailSent(sender, name, USER2, new StringBuilder()));
		errorMsg = new StringBuilder();
		assertFalse(handle.isMailSent(sender, name, USER1, errorMsg));
		assertEquals("邮件没有发送给" + USER1 + "：" + name, errorMsg.toString());
		handle.loginOut(sender);
	}

	@Test
	void logsOfADayNameItsEvents() throws IOException {
		Path eh = buildMail(USER2);
		send(eh);
		Session session = login(USER1);
		LocalDate today = LocalDate.now();
		Vector<String> logNames = new Vector<String>();
		String saveTo = dir.resolve("日志").toString();
		Message message = handle.getLogFile(session, today.getYear(), today.getMonthValue(), today.getDayOfMonth(), saveTo, logNames);
		assertEquals(1, message.getCode());
		// BASIC_ISO_DATE gives yyyyMMdd, the form of the server's daily log name.
		assertEquals(List.of("日志_" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + ".log"), logNames);
		// The log is read as GB18030, the server's charset.
		String log = new String(Files.readAllBytes(dir.resolve("日志").resolve(logNames.get(0))), "GB18030");
		// This test's send is logged as event 5 with the sender, the mail name and the result.
		assertTrue(log.contains(USER1 + " 事件5 " + eh.getFileName() + " 成功"), log);

		message = handle.getLogFile(session, 2014, 2, 27, saveTo, new Vector<String>());
		assertEquals(-1, message.getCode());
		assertEquals("没有日志文件或读取日志文件错误", message.getErrorMsg());

		// A plain file given as the save folder makes saving fail with code 0 and closes the
		// session.
		Path notAFolder = Files.writeString(dir.resolve("文件"), "");
		message = handle.getLogFile(session, today.getYear(), today.getMonthValue(), today.getDayOfMonth(), notAFolder.toString(), new Vector<String>());
		assertEquals(0, message.getCode());
		assertTrue(session.isClosed());
	}

	@Test
	void serverClosingInTheMiddleOfAFileGivesAnError() throws IOException {
		// A bare socket plays the server, so the test decides each byte the client reads.
		try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				Session session = new Session("127.0.0.1", listener.getLocalPort());
				Socket server = listener.accept()) {
			DataOutputStream out = new DataOutputStream(server.getOutputStream());
			// One file is announced, then a length of 10 with only 3 bytes after it; shutting the
			// output leaves the stream 7 bytes short, which dmailRecv reports as -1.
			out.writeInt(1);
			out.writeInt(10);
			out.write(new byte[3]);
			server.shutdownOutput();
			Message message = handle.dmailRecv(session, 1, dir.toString(), new Vector<String>());
			assertEquals(-1, message.getCode());
			assertEquals("接收邮件发生IO异常", message.getErrorMsg());
		}
	}
}
