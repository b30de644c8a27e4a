/*
 * One entry in a contact or friend list. It merges phone-book data (display name, phone number)
 * with account data (user id, nickname, avatar). letter holds a grouping string, and two int flags
 * mark friend and application state. All members are plain accessors.
 */
package wsdl.mimi.bean;

/**
 * 联系人、好友
 */
public class PhoneContact {

	/**
	 * Defaults to 0 for a contact that has no account value set.
	 */
	private int user_id;
	private String displayName;
	private String phoneNumber;
	private String nickname;
	private String head_thumb;
	/**
	 * A free String; nothing here derives it from displayName or nickname, so it must be set
	 * explicitly.
	 */
	private String letter;
	/**
	 * isFriend and isApply are ints, not booleans. The class assigns no meaning to their values.
	 */
	private int isFriend;
	private int isApply;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public int getIsApply() {
		return isApply;
	}

	public void setIsApply(int isApply) {
		this.isApply = isApply;
	}
}
