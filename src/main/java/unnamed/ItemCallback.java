/*
 * Callback that receives a widget together with a command string.
 */
package unnamed;

public interface ItemCallback {
	public void apply(Widget widget, String cmd);
}
