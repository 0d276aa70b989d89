package unnamed;

public final class Span {
    public int start;
    int length;
    int end;
    public int position;
    public Span next;

    public Span(int position, int start, int length) {
        this.position = position;
        this.start = start;
        this.length = length;
        this.end = this.start + this.length;
    }
}
