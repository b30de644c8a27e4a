/*
 * One entry in the user's own activity list. It combines the activity (title, status, time), the
 * organiser (user_id, nickname, avatar, credit, grade), participant evaluation scores, impression
 * labels and confirmed and participant counts. All members are plain accessors with no cross-field
 * checks.
 */
package wsdl.mimi.bean;

import java.util.ArrayList;

/**
 * 我的活动
 */
public class OrderBean {

	private int id;
	/**
	 * A separate id from id, so an entry carries two identifiers. Callers must pick the correct
	 * one.
	 */
	private int apply_id;
	private int status;
	private String title;
	private String head;
	private int user_id;
	/**
	 * Single long timestamp with no unit conversion; it is returned unchanged.
	 */
	private long time;
	private String nickname;
	private int credit;
	private int grade;
	/**
	 * Evaluation status as an int code. The two scores below are stored independently of it, so a
	 * score can be set while the status still holds any value.
	 */
	private int part_evaluate_status;
	/**
	 * time_score and fun_score are plain ints with no range check; for example, -1 or 100 is
	 * accepted as given.
	 */
	private int time_score;
	private int fun_score;
	/**
	 * The setter stores the list reference and the getter returns it, so external edits to the
	 * list show up here. It is null until set.
	 */
	private ArrayList<String> impression;
	/**
	 * confirm_num and part_num are independent counts. Nothing keeps confirm_num at or below
	 * part_num.
	 */
	private int confirm_num;
	private int part_num;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getApply_id() {
		return apply_id;
	}

	public void setApply_id(int apply_id) {
		this.apply_id = apply_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getPart_evaluate_status() {
		return part_evaluate_status;
	}

	public void setPart_evaluate_status(int part_evaluate_status) {
		this.part_evaluate_status = part_evaluate_status;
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

	public int getConfirm_num() {
		return confirm_num;
	}

	public void setConfirm_num(int confirm_num) {
		this.confirm_num = confirm_num;
	}

	public int getPart_num() {
		return part_num;
	}

	public void setPart_num(int part_num) {
		this.part_num = part_num;
	}
}
