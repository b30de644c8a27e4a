/*
 * Data for one person who applied to an activity. ConfirmAdapter and ParticipantAdapter read it,
 * and ConfirmAdapter's check box writes ischeck back.
 */
package wsdl.mimi.bean;

import java.util.ArrayList;

/**
 * 活动报名的成员
 */
public class ApplyBean {

	private int id;
	private int activity_id;
	private int user_id;
	/**
	 * ConfirmAdapter reads 0 as waiting, 1 as agreed and other values as refused.
	 */
	private int status;
	private long time;
	/**
	 * A path relative to HttpUtil.getServer(). ConfirmAdapter and ParticipantAdapter treat an
	 * exactly empty value as no avatar.
	 */
	private String head;
	private String nickname;
	private String phone;
	/**
	 * The adapters map 1 and 2 to the two sex icons. Other values show none.
	 */
	private int sex;
	private int grade;
	/**
	 * The adapters show icons only for 1–15.
	 */
	private int credit;
	/**
	 * ConfirmAdapter shows its auth marker only for 1.
	 */
	private int auth;
	private int age;
	private int time_score;
	private int fun_score;
	private ArrayList<String> impression;
	/**
	 * Selection state bound to ConfirmAdapter's check box. It defaults to false.
	 */
	private boolean ischeck;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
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

	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getTime_score() {
		return time_score;
	}

	public void setTime_score(int time_score) {
		this.time_score = time_score;
	}

	public int getFun_score() {
		return fun_score;
	}

	public void setFun_score(int fun_score) {
		this.fun_score = fun_score;
	}

	public ArrayList<String> getImpression() {
		return impression;
	}

	public void setImpression(ArrayList<String> impression) {
		this.impression = impression;
	}

	public boolean ischeck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
}
