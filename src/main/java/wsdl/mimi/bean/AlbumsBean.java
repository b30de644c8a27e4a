/*
 * Holds the two image paths, large and small, of one album photo.
 */
package wsdl.mimi.bean;

/**
 * 相册照片
 */
public class AlbumsBean {

	private String big;
	private String small;

	public String getBig() {
		return big;
	}

	public void setBig(String big) {
		this.big = big;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}
}
