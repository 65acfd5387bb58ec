package zenvizo.util;

/**
 * The state of a progress display: a text, a value out of a maximum, or indeterminate.
 */
public class ProgressModel {

	String string = "";
	boolean indeterminate = false;
	int maximum = 100;
	int value = 0;

	public String getString() { return string; }
	public void setString(String s) { string = s; }
	public void setIndeterminate(boolean b) { indeterminate = b; }
	public void setMaximum(int i) { maximum = i; }
	public int getValue() { return value; }
	public void setValue(int i) { value = i; }

	/**
	 * The value as a whole percentage of the maximum (0 when the maximum is 0).
	 */
	public int getPercentage() {
		return maximum <= 0 ? 0 : value * 100 / maximum;
	}
}
