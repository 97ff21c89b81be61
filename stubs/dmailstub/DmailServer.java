/*
 * 替身：Dmail服务端的stand-in，不是真正的Dmail服务器。
 * A stand-in for the Dmail server, written from what kd.dmail.handle.impl.DmailHandelImpl sends and
 * reads, so that the library's server jobs run on this machine. Mails are kept as files under the
 * data folder: USER/unread/MAIL/ and USER/read/MAIL/ hold the .eh file and its attachments,
 * USER/sent lists "MAIL<tab>RECIPIENT" for each delivery, log/日志_yyyyMMdd.log logs each event.
 *
 * java stubs/dmailstub/DmailServer.java [port, 5677] [data folder, dmail-data] [accounts, stubs/accounts.properties]
 */
package dmailstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class DmailServer implements Runnable {
	private static final Charset CHARSET = Charset.forName("GB18030");
	private static final String UNREAD = "unread";
	private static final String READ = "read";

	private final ServerSocket server;
	private final File data;
	private final Properties accounts = new Properties();

	public DmailServer(ServerSocket server, File data, File accountsFile) throws IOException {
		this.server = server;
		this.data = data;
		try (Reader reader = new InputStreamReader(new FileInputStream(accountsFile), StandardCharsets.UTF_8)) {
			accounts.load(reader);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5677;
		File data = new File(args.length > 1 ? args[1] : "dmail-data");
		File accountsFile = new File(args.length > 2 ? args[2] : "stubs/accounts.properties");
		DmailServer dmailServer = new DmailServer(new ServerSocket(port), data, accountsFile);
		System.out.println("替身Dmail服务端已启动，端口" + port + "，数据目录" + data.getAbsolutePath());
		dmailServer.run();
	}

	/** 接受会话，直到ServerSocket关闭；每个会话一个线程 */
	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> new Conn(socket).serve()).start();
			}
		} catch (IOException e) {
			// ServerSocket已关闭
		}
	}

	private File box(String user, String box) {
		return new File(new File(data, user), box);
	}

	/** 用户发出的每封邮件和收件人，每行“邮件名<tab>收件人” */
	private File sent(String user) {
		return new File(new File(data, user), "sent");
	}

	/** 用户未读或已读邮箱中的邮件目录，没有时为null */
	private File find(String user, String mail) {
		for (String box : new String[] { UNREAD, READ }) {
			File dir = new File(box(user, box), mail);
			if (dir.isDirectory()) {
				return dir;
			}
		}
		return null;
	}

	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static void delete(File dir) {
		for (File file : list(dir)) {
			file.delete();
		}
		dir.delete();
	}

	private File logFile(String day) {
		return new File(new File(data, "log"), "日志_" + day + ".log");
	}

	private synchronized void log(String user, short event, String mail, String result) throws IOException {
		Date now = new Date();
		File file = logFile(new SimpleDateFormat("yyyyMMdd").format(now));
		file.getParentFile().mkdirs();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + user + " 事件" + event + " " + mail
				+ " " + result + "\r\n";
		Files.write(file.toPath(), line.getBytes(CHARSET), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** 一个会话：读事件号、处理、再读下一个，直到客户端断开；无法应答的请求直接断开连接 */
	private class Conn {
		private final Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private String user;
		private String mail = "";

		Conn(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try (Socket s = socket) {
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				while (true) {
					short event = in.readShort();
					mail = "";
					String result = "失败，断开连接";
					try {
						synchronized (DmailServer.this) {
							result = handle(event);
						}
					} finally {
						log(user, event, mail, result);
						out.flush();
					}
				}
			} catch (IOException e) {
				// 客户端断开，或本替身断开了无法应答的会话
			}
		}

		private String handle(short event) throws IOException {
			if (event == 1) {
				return login();
			}
			if (user == null) {
				throw new IOException("未登录");
			}
			switch (event) {
			case 2:
			case 3:
				File[] mails = list(box(user, event == 2 ? UNREAD : READ));
				for (int i = 0; i < mails.length; i++) {
					mails[i] = new File(mails[i], mails[i].getName());
				}
				return sendFiles(mails);
			case 4:
				return sendAttachments();
			case 5:
				return receiveMail();
			case 6:
			case 8:
				File dir = mailDir(event == 6 ? READ : UNREAD);
				if (dir == null) {
					return reply("邮件不存在：" + mail);
				}
				delete(dir);
				return reply(null);
			case 7:
				File unread = mailDir(UNREAD);
				File read = new File(box(user, READ), mail);
				read.getParentFile().mkdirs();
				return reply(unread != null && unread.renameTo(read) ? null : "未读邮件不存在：" + mail);
			case 12:
				mail = readText();
				return reply(find(user, mail) != null ? null : "没有收到邮件：" + mail);
			case 13:
				mail = readText();
				String recvAddr = readText();
				File sent = sent(user);
				boolean done = sent.exists()
						&& Files.readAllLines(sent.toPath(), StandardCharsets.UTF_8).contains(mail + "\t" + recvAddr);
				return reply(done ? null : "邮件没有发送给" + recvAddr + "：" + mail);
			case 14:
				File logFile = logFile(String.format("%04d%02d%02d", in.readInt(), in.readInt(), in.readInt()));
				return sendFiles(logFile.exists() ? new File[] { logFile } : new File[0]);
			case 16:
			case 17:
				mail = readText();
				writeFile(new File(new File(box(user, event == 16 ? READ : UNREAD), mail), mail));
				return "成功";
			case 18:
			case 19:
				File attachDir = mailDir(event == 18 ? READ : UNREAD);
				if (attachDir == null) {
					throw new IOException("邮件不存在");
				}
				List<File> attachments = new ArrayList<File>(Arrays.asList(list(attachDir)));
				attachments.remove(new File(attachDir, mail));
				return sendFiles(attachments.toArray(new File[0]));
			default:
				throw new IOException("未知事件" + event);
			}
		}

		private String login() throws IOException {
			out.writeInt(1);
			out.flush();
			String name = readText();
			String password = readText();
			if (!password.equals(accounts.getProperty(name))) {
				out.writeInt(0);
				throw new IOException("用户名或密码错误");
			}
			user = name;
			out.writeInt(1);
			return "成功";
		}

		/** 读邮件名，返回该用户这个邮箱中的邮件目录，没有时为null */
		private File mailDir(String box) throws IOException {
			mail = readText();
			File dir = new File(box(user, box), mail);
			return dir.isDirectory() ? dir : null;
		}

		private String sendAttachments() throws IOException {
			mail = readText();
			String[] names = new String[in.readInt()];
			for (int i = 0; i < names.length; i++) {
				names[i] = readText();
			}
			File dir = find(user, mail);
			if (dir == null) {
				throw new IOException("邮件不存在");
			}
			for (String name : names) {
				writeFile(new File(dir, name));
			}
			return "成功";
		}

		private String sendFiles(File[] files) throws IOException {
			out.writeInt(files.length);
			for (File file : files) {
				writeFile(file);
			}
			return "成功";
		}

		/** 事件5：最后一个文件是EH文件，其余是附件；投递到EH文件“#2 接收地址”行上每个用户的未读邮箱 */
		private String receiveMail() throws IOException {
			int count = in.readInt();
			String[] names = new String[count];
			byte[][] contents = new byte[count][];
			for (int i = 0; i < count; i++) {
				names[i] = readText();
				contents[i] = readBytes();
			}
			mail = names[count - 1];
			List<String> recvAddrs = new ArrayList<String>();
			for (String line : new String(contents[count - 1], CHARSET).split("\r?\n")) {
				String[] arr = line.split(" ");
				if (arr.length > 2 && arr[1].equals("接收地址")) {
					recvAddrs.addAll(Arrays.asList(arr).subList(2, arr.length));
				}
			}
			if (recvAddrs.isEmpty()) {
				return reply("接收地址为空");
			}
			for (String recvAddr : recvAddrs) {
				if (!accounts.containsKey(recvAddr)) {
					return reply("接收地址不存在：" + recvAddr);
				}
			}
			File sent = sent(user);
			sent.getParentFile().mkdirs();
			for (String recvAddr : recvAddrs) {
				File dir = new File(box(recvAddr, UNREAD), mail);
				dir.mkdirs();
				for (int i = 0; i < count; i++) {
					Files.write(new File(dir, names[i]).toPath(), contents[i]);
				}
				Files.write(sent.toPath(), (mail + "\t" + recvAddr + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			return reply(null);
		}

		/** 应答：成功为int 1，否则int 0和错误信息；返回日志中的结果 */
		private String reply(String error) throws IOException {
			if (error == null) {
				out.writeInt(1);
				return "成功";
			}
			out.writeInt(0);
			writeBytes(error.getBytes(CHARSET));
			return error;
		}

		private byte[] readBytes() throws IOException {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		}

		private String readText() throws IOException {
			return new String(readBytes(), CHARSET);
		}

		private void writeBytes(byte[] bytes) throws IOException {
			out.writeInt(bytes.length);
			out.write(bytes);
		}

		private void writeFile(File file) throws IOException {
			byte[] content = Files.readAllBytes(file.toPath());
			writeBytes(file.getName().getBytes(CHARSET));
			writeBytes(content);
		}
	}
}
