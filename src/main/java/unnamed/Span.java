/*
 * Pairs a cell with its cost and estimate, fixing score as their sum; next links spans together.
 */
package unnamed;

public final class Span {
    public int cost;
    int estimate;
    int score;
    public int cell;
    public Span next;

    public Span(int cell, int cost, int estimate) {
        this.cell = cell;
        this.cost = cost;
        this.estimate = estimate;
        this.score = this.cost + this.estimate;
    }
}
