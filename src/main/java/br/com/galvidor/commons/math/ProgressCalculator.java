/*
 * Converts between absolute amounts and whole percentages of a fixed total, using integer
 * division, which truncates.
 */
package br.com.galvidor.commons.math;

public final class ProgressCalculator {

    public static final String PROGRESS_EVENT_KEY = "progress_key";
    private final long total;

    public ProgressCalculator(long total) {
        this.total = total;
    }

    /**
     * With total 200, current 50 gives 25; a zero total throws ArithmeticException.
     */
    public int getPercent(long current) {
        return (int) (100 * current / total);
    }

    public int value(int progress) {
        return (int) (total * progress / 100);
    }

    public int getRemainingPercent(long elapsed) {
        return (int) (100 * (total - elapsed) / total);
    }

    public long getTotal() {
        return total;
    }
}
