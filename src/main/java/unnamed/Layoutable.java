/*
 * Declares attaching to a Card, an owning Layoutable and a close hook.
 */
package unnamed;

public interface Layoutable {
    void attach(final Card card);

    Layoutable getOwner();

    void onClose();
}
