/*
 * One chat record made of sender id, receiver id, creation time and text. It implements
 * Serializable so it can be passed as an Intent extra or stored with Java serialization.
 */
package wsdl.mimi.bean;

import java.io.Serializable;

/**
 * 聊天记录
 */
public class ChatBean implements Serializable {

	/**
	 * Fixed serial version. Changing it, or the field layout, stops earlier serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int send_id;
	private int receive_id;
	private long create_time;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSend_id() {
		return send_id;
	}

	public void setSend_id(int send_id) {
		this.send_id = send_id;
	}

	public int getReceive_id() {
		return receive_id;
	}

	public void setReceive_id(int receive_id) {
		this.receive_id = receive_id;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
