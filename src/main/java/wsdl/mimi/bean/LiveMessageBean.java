/*
 * One comment on a live-feed post. It links to the post through live_id and to the commenter
 * through user_id, and it carries copied commenter details for display. All members are plain
 * accessors, and unlike LiveBean it is not Serializable, so it cannot go into an Intent extra as a
 * Serializable.
 */
package wsdl.mimi.bean;

/**
 * 直播评论
 */
public class LiveMessageBean {

	private int id;
	/**
	 * Holds only the id of the post it belongs to; no reference to a LiveBean is kept.
	 */
	private int live_id;
	private int user_id;
	private String content;
	/**
	 * Kept as a raw long; nothing here formats or converts it.
	 */
	private long create_time;
	/**
	 * Copied commenter details, independent of UserConfig. They keep whatever was set, even when
	 * they belong to the current user.
	 */
	private String phone;
	private String nickname;
	private String head_thumb;
	private int grade;
	private int credit;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLive_id() {
		return live_id;
	}

	public void setLive_id(int live_id) {
		this.live_id = live_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHead_thumb() {
		return head_thumb;
	}

	public void setHead_thumb(String head_thumb) {
		this.head_thumb = head_thumb;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}
}
