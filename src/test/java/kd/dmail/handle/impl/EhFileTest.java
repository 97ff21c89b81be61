/*
 * Checks the EH file round trip without a server: buildEhFile writes a mail into a temp folder and
 * dmailParse reads it back field by field. Further tests cover refused builds and a missing file,
 * each with its error text.
 */
package kd.dmail.handle.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.dmail.bean.Dmail;
import kd.dmail.handle.DmailHandle;
import kd.dmail.handle.DmailHandleFactory;

class EhFileTest {

	private final DmailHandle handle = DmailHandleFactory.getInstance();

	private static Dmail mail() {
		Dmail mail = new Dmail();
		// Spaces in the title, the content and one attachment name check that parsing keeps them.
		mail.setTitle("测试 标题");
		mail.setContent("测试 内容");
		mail.setSendAddr("示例1.用户");
		mail.setRecvAddrs(new Vector<String>(List.of("示例2.用户", "示例3.用户")));
		mail.setFiles(new Vector<String>(List.of("附件 一.txt", "附件二.txt")));
		return mail;
	}

	@Test
	void parseGivesBackWhatBuildWrote(@TempDir Path dir) {
		StringBuilder msg = new StringBuilder();
		String name = handle.buildEhFile(mail(), dir.toString(), msg);
		assertEquals("success", msg.toString());
		// The name is the sender without its dot, plus .eh.
		assertTrue(name.startsWith("示例1用户") && name.endsWith(".eh"), name);

		StringBuilder errorMsg = new StringBuilder();
		Path ehFile = dir.resolve(name.substring(0, name.length() - 3)).resolve(name);
		Dmail parsed = handle.dmailParse(ehFile.toString(), errorMsg);
		// On success dmailParse leaves errorMsg empty, while buildEhFile writes success into its
		// own builder.
		assertEquals("", errorMsg.toString());
		assertEquals(name, parsed.getMailName());
		assertEquals("测试 标题", parsed.getTitle());
		assertEquals("测试 内容", parsed.getContent());
		assertEquals("示例1.用户", parsed.getSendAddr());
		assertEquals(List.of("示例2.用户", "示例3.用户"), parsed.getRecvAddrs());
		assertEquals("文件", parsed.getTransferType());
		assertEquals(List.of("附件 一.txt", "附件二.txt"), parsed.getFiles());
		LocalDateTime sent = LocalDateTime.parse(parsed.getSendTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// sendTime is the build time, so it lies within a minute of now.
		assertTrue(Duration.between(sent, LocalDateTime.now()).abs().toMinutes() < 1, parsed.getSendTime());
	}

	@Test
	void buildRefusesEmptyTitleOrFiles(@TempDir Path dir) {
		Dmail noTitle = mail();
		noTitle.setTitle("");
		StringBuilder msg = new StringBuilder();
		assertEquals("", handle.buildEhFile(noTitle, dir.toString(), msg));
		assertEquals("标题为空", msg.toString());

		Dmail noFiles = mail();
		noFiles.setFiles(new Vector<String>());
		msg = new StringBuilder();
		assertEquals("", handle.buildEhFile(noFiles, dir.toString(), msg));
		assertEquals("附件为空", msg.toString());
		// Neither refused build leaves a file or folder behind.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void parseOfMissingFileGivesError(@TempDir Path dir) {
		StringBuilder errorMsg = new StringBuilder();
		// A missing file gives null, with an error starting 未找到对应的文件.
		assertEquals(null, handle.dmailParse(dir.resolve("无.eh").toString(), errorMsg));
		assertTrue(errorMsg.toString().startsWith("未找到对应的文件"), errorMsg.toString());
	}
}
