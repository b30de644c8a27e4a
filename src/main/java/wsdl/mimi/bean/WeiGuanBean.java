/*
 * One activity with its full detail. It holds ids and category, title and time span, place as
 * province, city, district, address and coordinates, a precomputed distance, cost and size limits,
 * participant age and sex limits, counters, organiser details, description, photos, a label string
 * and a hide_friend flag. It implements Serializable so it can be passed between screens. Every
 * member is a plain accessor, and no field is derived from or checked against another.
 */
package wsdl.mimi.bean;

import java.io.Serializable;

/**
 * 活动
 */
public class WeiGuanBean implements Serializable {

	/**
	 * Fixed serial version. Incompatible field changes made without changing it can make old
	 * serialized activities load wrongly.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * parent_id and catalog_id are separate ints that this class never resolves.
	 */
	private int parent_id;
	private int catalog_id;
	private String title;
	/**
	 * start_time and end_time are independent longs. The class does not check that end_time comes
	 * after start_time.
	 */
	private long start_time;
	private long end_time;
	private String province;
	private String city;
	private String district;
	private String address;
	private int status;
	/**
	 * cost is free text, with cost_aa as a separate int flag; the two are not kept consistent
	 * here.
	 */
	private String cost;
	private int cost_aa;
	/**
	 * limit_number is a String while limit_number_is is an int flag. A caller that needs a number
	 * must parse limit_number itself and handle text that is empty or not numeric.
	 */
	private String limit_number;
	private int limit_number_is;
	private int seal;
	/**
	 * message_count and member_count are longs here, while LiveBean uses ints for its counters.
	 */
	private long message_count;
	private long member_count;
	/**
	 * Organiser fields from user_id to head_thumb are copies. They do not follow later changes to
	 * that user.
	 */
	private int user_id;
	private String nickname;
	private int grade;
	private int credit;
	private String head_thumb;
	/**
	 * Set from outside and never computed from latitude and longitude here. It stays 0.0 when
	 * unset, the same as a real distance of zero.
	 */
	private double distance;
	/**
	 * Both default to 0.0, so an unset position looks like a valid coordinate.
	 */
	private double latitude;
	private double longitude;
	/**
	 * age_start and age_end have no range or order check; for example, 30 and 18 are stored as
	 * given.
	 */
	private int age_start;
	private int age_end;
	/**
	 * Sex restriction as an int code; the class gives no meaning to its values.
	 */
	private int limit_sex;
	private String content;
	/**
	 * photo_list and photo_thumbnail are single Strings. Any splitting into several photos is left
	 * to the caller.
	 */
	private String photo_list;
	private String photo_thumbnail;
	/**
	 * A single String; no list of labels is parsed from it here.
	 */
	private String label;
	/**
	 * An int flag whose values this class leaves uninterpreted.
	 */
	private int hide_friend;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	public int getCatalog_id() {
		return catalog_id;
	}

	public void setCatalog_id(int catalog_id) {
		this.catalog_id = catalog_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public int getCost_aa() {
		return cost_aa;
	}

	public void setCost_aa(int cost_aa) {
		this.cost_aa = cost_aa;
	}

	public String getLimit_number() {
		return limit_number;
	}

	public void setLimit_number(String limit_number) {
		this.limit_number = limit_number;
	}

	public int getLimit_number_is() {
		return limit_number_is;
	}

	public void setLimit_number_is(int limit_number_is) {
		this.limit_number_is = limit_number_is;
	}

	public int getSeal() {
		return seal;
	}

	public void setSeal(int seal) {
		this.seal = seal;
	}

	public long getMessage_count() {
		return message_count;
	}

	public void setMessage_count(long message_count) {
		this.message_count = message_count;
	}

	public long getMember_count() {
		return member_count;
	}

	public void setMember_count(long member_count) {
		this.member_count = member_count;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public String getHead_thumb() {
		return head_thumb;
	}

	public void setHead_thumb(String head_thumb) {
		this.head_thumb = head_thumb;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAge_start() {
		return age_start;
	}

	public void setAge_start(int age_start) {
		this.age_start = age_start;
	}

	public int getAge_end() {
		return age_end;
	}

	public void setAge_end(int age_end) {
		this.age_end = age_end;
	}

	public int getLimit_sex() {
		return limit_sex;
	}

	public void setLimit_sex(int limit_sex) {
		this.limit_sex = limit_sex;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhoto_list() {
		return photo_list;
	}

	public void setPhoto_list(String photo_list) {
		this.photo_list = photo_list;
	}

	public String getPhoto_thumbnail() {
		return photo_thumbnail;
	}

	public void setPhoto_thumbnail(String photo_thumbnail) {
		this.photo_thumbnail = photo_thumbnail;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getHide_friend() {
		return hide_friend;
	}

	public void setHide_friend(int hide_friend) {
		this.hide_friend = hide_friend;
	}
}
