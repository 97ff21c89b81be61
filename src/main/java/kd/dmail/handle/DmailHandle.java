package kd.dmail.handle;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import kd.dmail.bean.Dmail;
import kd.dmail.bean.Message;
import kd.dmail.socket.Session;

/**
 * DmailHandle对Dmail客户端功能做了封装，包括收发邮件、日志操作。
 */
public interface DmailHandle {
	
	/**
	 * 登录
	 * @param ip
	 * @param port
	 * @param user
	 * @param psw
	 */
	public Session login(String ip, int port, String user, String psw)
			throws UnknownHostException, IOException;
	

	/**
	 * 邮件接收
	 * @param conn 会话
	 * @param count 最多接收邮件数
	 * @param savePath
	 * @param ehFileNames
	 */
	public Message dmailRecv(Session conn, int count, String savePath, Vector<String> ehFileNames) ;
	
	/**
	 * 接收邮件的附件内容
	 * @param conn 会话
	 * @param filename 邮件文件名
	 * @param attachFileNames
	 * @param savePath
	 */
	public Message recvDmailAttach(Session conn, String filename, Vector<String> attachFileNames, String savePath);
	
	/**
	 * 邮件发送
	 * @param conn 会话
	 * @param ehFilePath 邮件路径
	 * @param attachFilePaths 附件文件列表
	 */
	public Message sendDmail(Session conn,String ehFilePath,Vector<String> attachFilePaths);
	
	/**
	 * 删除服务器上的邮件
	 * @param conn 会话
	 * @param filename 邮件名称
	 */
	public Message delDmail(Session conn,String filename);
	
	/**
	 * 读邮件
	 * @param conn 会话
	 * @param ehFileName 邮件名称
	 */
	public Message readDmail(Session conn, String ehFileName);
	
	/**
	 * 删除未读邮箱中的邮件
	 * @param conn 会话
	 * @param filename 文件名
	 */
	public Message delNoRead(Session conn,String filename);
	
	/**
	 * 查询邮件是否已经发送出去
	 * @param conn 会话
	 * @param filename 邮件文件名
	 * @param recvAddr 收件人地址信息
	 * @param errorMsg 校验返回结果
	 */
	public boolean isMailSent(Session conn,String filename,String recvAddr,StringBuilder errorMsg );
	
	/**
	 * 提供查询某个邮件是否接收
	 * @param conn
	 * @param filename
	 * @param errorMsg
	 * @return 返回true表示邮件已经接收
	 */
	public boolean isMailRecvd(Session conn,String filename,StringBuilder errorMsg);
	
	/**
	 * 获取 dmail日志文件
	 * @param conn 会话信息
	 * @param year 年
	 * @param mon  月
	 * @param day  日
	 * @param filepath 文件路径
	 * @param fileName 文件名称
	 */
	public Message getLogFile(Session conn,int year,int mon,int day, 
			String filepath, Vector<String> fileName) ;
	
	/**
	 * 根据Dmail对象生成EH文件
	 * @param dmail Dmail对象
	 * @param savePath eh文件输出路径
	 * @param errorMsg 错误信息
	 * @return 返回EH文件名（包括路径）
	 */
	public String buildEhFile(Dmail dmail,String savePath,StringBuilder errorMsg);
	
	/**
	 * 解析返回的EH消息体生成dmail对象
	 * @param filePath EH文件路径
	 * @param errorMsg 错误消息
	 * @return Dmail对象
	 */
	public Dmail dmailParse(String filePath,StringBuilder errorMsg);
	
	/**
	 * 指定eh文件名称，接收已阅邮件
	 * @param conn
	 * @param eh_file_name
	 * @param save_path(存储路径，Eh 文件和附件文件)
	 */
	public Message recvEhFileReadedByName(Session conn, String eh_file_name, String save_path);
	/**
	 * 指定eh文件名称，接收未阅邮件
	 * @param conn
	 * @param eh_file_name
	 * @param save_path(存储路径，Eh 文件和附件文件)
	 */
	public Message recvEhFileNoReadedByName(Session conn, String eh_file_name, String save_path);
	/**
	 * 指定Eh文件名称，下载已阅邮件的所有附件
	 * @param conn
	 * @param eh_file_name
	 * @param save_path
	 */
	public Message downloadAllAttachByReadedEhFileName(Session conn, String eh_file_name,
			String save_path);
	/**
	 * 指定Eh文件名称，下载未阅邮件的所有附件
	 * @param conn
	 * @param eh_file_name
	 * @param save_path
	 */
	public Message downloadAllAttachByNoReadedEhFileName(Session conn, String eh_file_name,
			String save_path);
	
	/**
	 * 登出
	 * @param conn
	 */
	public void loginOut(Session conn);
}
