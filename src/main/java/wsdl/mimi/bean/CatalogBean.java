/*
 * Models one node of a category tree. childs holds the nested CatalogBean instances and parent_id
 * carries the parent's id; check, logo and color are plain values. The class neither builds nor
 * validates the tree.
 */
package wsdl.mimi.bean;

import java.util.List;

/**
 * 活动分类（标签）
 */
public class CatalogBean {

	private int id;
	private int parent_id;
	private String name;
	private int logo;
	private int color;
	private boolean check;
	/**
	 * Null until set. getChilds returns this same list reference, so a caller that edits it edits
	 * this node's children.
	 */
	private List<CatalogBean> childs;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public List<CatalogBean> getChilds() {
		return childs;
	}

	public void setChilds(List<CatalogBean> childs) {
		this.childs = childs;
	}
}
