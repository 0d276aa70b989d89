package unnamed;

public interface Layoutable {
    void attach(final Card card);

    Layoutable copy();

    void reset3();
}
