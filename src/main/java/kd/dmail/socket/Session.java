/*
 * A Socket subclass that connects in its constructor and caches its streams on first use. Every
 * caller gets the same raw and Data streams, so reads and writes share one buffer per direction.
 * The getters print IOExceptions and return null instead of throwing. disConnect closes the Data
 * wrappers, then the raw streams, then the socket.
 */
package kd.dmail.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 继承Socket建立的会话
 */
public class Session extends Socket {
	private InputStream in = null;
	private OutputStream out = null;
	
	private DataInputStream dis = null;
	private DataOutputStream dos =null;
	
	public Session(String ip, int port) throws UnknownHostException, IOException {
		super(ip, port);
	}
	
	public Session() {
		
	}

	@Override
	public InputStream getInputStream() {
		// Cached so the Data wrapper and direct callers read from one stream; on IOException this
		// returns null and retries on the next call.
		if(in==null) {
			try {
				in = super.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return in;
	}
	
	/**
	 * Wraps the cached stream once it is there, so every caller shares the same DataInputStream.
	 */
	public DataInputStream getDataInputStream() {
		// If the raw stream could not be obtained, dis stays null and is returned as null.
		if(dis==null && getInputStream()!=null) {
			dis = new DataInputStream(getInputStream());
		}
		return dis;
	}

	@Override
	public OutputStream getOutputStream() {
		if(out==null) {
			try {
				out = super.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	public DataOutputStream getDataOutputStream() {
		if (dos==null && getOutputStream()!=null) {
			dos = new DataOutputStream(getOutputStream());
		}
		return dos;
	}
	
	/**
	 * 关闭所有流并断开Socket连接
	 */
	public void disConnect() {
		// The first close that throws skips every later close, including the socket's own.
		try {
			if(dos!=null)
				dos.close();
			if(dis!=null)
				dis.close();
			if(in!=null)
				in.close();
			if(out!=null)
				out.close();
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
