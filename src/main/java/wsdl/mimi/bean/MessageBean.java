/*
 * One site message, whose id fields can point at a user, an activity, a live post and a sender. It
 * also holds integer type and status codes, an unread count, creation and update times, and
 * display texts. It implements Serializable so it can be passed between components. nickname can
 * only be read through this class.
 */
package wsdl.mimi.bean;

import java.io.Serializable;

/**
 * 站内消息
 */
public class MessageBean implements Serializable {

	/**
	 * Fixed serial version. It must change together with incompatible field changes for older
	 * serialized data to be rejected cleanly.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int user_id;
	/**
	 * activity_id and live_id are separate ints. The class does not require either one, and 0 is
	 * simply the unset default.
	 */
	private int activity_id;
	private int live_id;
	private int send_id;
	private int type;
	/**
	 * The meaning of the msg_status and type codes is set outside this class; any int is accepted.
	 */
	private int msg_status;
	/**
	 * Unread counter stored as given. Nothing here keeps it in step with any list of messages.
	 */
	private int newCount;
	private long create_time;
	/**
	 * Independent of create_time; no rule here keeps update_time at or after create_time.
	 */
	private long update_time;
	private String header;
	private String title;
	private String content;
	private String ticker;
	/**
	 * No setter is declared, so code that fills beans only through setters leaves this null.
	 */
	private String nickname;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getActivity_id() {
		return activity_id;
	}

	public void setActivity_id(int activity_id) {
		this.activity_id = activity_id;
	}

	public int getLive_id() {
		return live_id;
	}

	public void setLive_id(int live_id) {
		this.live_id = live_id;
	}

	public int getSend_id() {
		return send_id;
	}

	public void setSend_id(int send_id) {
		this.send_id = send_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMsg_status() {
		return msg_status;
	}

	public void setMsg_status(int msg_status) {
		this.msg_status = msg_status;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public String getNickname() {
		return nickname;
	}
}
