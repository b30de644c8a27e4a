/*
 * Holds one home-page ad entry as plain data: a display name, an image source, an integer type, a
 * target url and an activity id. Each field has only a getter and a setter, with no checks.
 */
package wsdl.mimi.bean;

/**
 * 首页广告
 */
public class Banner {

	private String name;
	private String src;
	private int type;
	private String url;
	private int activity_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getActivity_id() {
		return activity_id;
	}

	public void setActivity_id(int activity_id) {
		this.activity_id = activity_id;
	}
}
