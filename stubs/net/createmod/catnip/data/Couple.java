// Stand-in for Catnip's Couple: only the members this mod calls.
package net.createmod.catnip.data;

import java.util.Objects;

/** Two values of one type, compared by both. */
public class Couple<T> {
    private final T first;
    private final T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Couple<?> couple && Objects.equals(first, couple.first)
                && Objects.equals(second, couple.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
