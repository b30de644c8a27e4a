/*
 * Holds one rank number and its description text, with no logic.
 */
package wsdl.mimi.bean;

/**
 * 信用、等级的说明
 */
public class CreditBean {

	private int rank;
	private String desc;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
