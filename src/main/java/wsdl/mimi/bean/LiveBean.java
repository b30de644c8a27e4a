/*
 * One post in an activity's live feed. Besides the post itself (text, photos, address, time, like
 * and comment counts), it carries a flat copy of the poster's phone, nickname, avatar, grade and
 * credit, so one object holds everything shown for the post. It implements Serializable so it can
 * be passed between screens; every member is a plain accessor.
 */
package wsdl.mimi.bean;

import java.io.Serializable;

/**
 * 活动直播
 */
public class LiveBean implements Serializable {

	/**
	 * Fixed serial version. Adding, removing or retyping fields without changing it can make
	 * reading old serialized data fail or give wrong values.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Links the post to its activity by id only; no activity object is held.
	 */
	private int activity_id;
	private int user_id;
	private String content;
	private String photo_thumbnail;
	/**
	 * Kept as a single String. This class never splits it into separate photos, so any format is
	 * set by whoever fills it.
	 */
	private String photo_list;
	/**
	 * An int flag rather than a boolean. The class gives no meaning to its values and does not tie
	 * it to address.
	 */
	private int show_address;
	private String address;
	/**
	 * Stored as a long with no unit conversion; the getter returns exactly what was set.
	 */
	private long create_time;
	/**
	 * Counters are ints and are never incremented here. They change only through their setters.
	 */
	private int good_count;
	private int message_count;
	private String default_picture;
	/**
	 * From phone to credit, the fields describe the posting user as copied values. Changing them
	 * does not affect any other object.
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

	public int getActivity_id() {
		return activity_id;
	}

	public void setActivity_id(int activity_id) {
		this.activity_id = activity_id;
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

	public String getPhoto_thumbnail() {
		return photo_thumbnail;
	}

	public void setPhoto_thumbnail(String photo_thumbnail) {
		this.photo_thumbnail = photo_thumbnail;
	}

	public String getPhoto_list() {
		return photo_list;
	}

	public void setPhoto_list(String photo_list) {
		this.photo_list = photo_list;
	}

	public int getShow_address() {
		return show_address;
	}

	public void setShow_address(int show_address) {
		this.show_address = show_address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public int getGood_count() {
		return good_count;
	}

	public void setGood_count(int good_count) {
		this.good_count = good_count;
	}

	public int getMessage_count() {
		return message_count;
	}

	public void setMessage_count(int message_count) {
		this.message_count = message_count;
	}

	public String getDefault_picture() {
		return default_picture;
	}

	public void setDefault_picture(String default_picture) {
		this.default_picture = default_picture;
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
