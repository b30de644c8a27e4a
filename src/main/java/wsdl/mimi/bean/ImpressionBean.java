/*
 * Impression tag with an id, a label and a count. It implements Parcelable so instances can travel
 * in Android Bundles and Intents.
 */
package wsdl.mimi.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 印象标签
 */
public class ImpressionBean implements Parcelable {

	private int id;
	private String label;
	private int quantity;

	public ImpressionBean() {
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them (int, String, int). Reordering
	 * either side without the other gives the fields the wrong values.
	 */
	protected ImpressionBean(Parcel in) {
		id = in.readInt();
		label = in.readString();
		quantity = in.readInt();
	}

	/**
	 * The Parcelable contract requires this field; the framework calls it to rebuild single
	 * instances and arrays.
	 */
	public static final Creator<ImpressionBean> CREATOR = new Creator<ImpressionBean>() {
		@Override
		public ImpressionBean createFromParcel(Parcel in) {
			return new ImpressionBean(in);
		}

		@Override
		public ImpressionBean[] newArray(int size) {
			return new ImpressionBean[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(label);
		dest.writeInt(quantity);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
