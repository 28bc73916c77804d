// Stand-in for Forge 1.20.1 net.minecraftforge.common.util.LazyOptional: a value resolved on first use that its owner can invalidate.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private Supplier<? extends T> supplier;
    private T value;
    private boolean resolved;
    private boolean valid = true;
    private final List<Consumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
        if (supplier == null) valid = false;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T get() {
        if (!valid) return null;
        if (!resolved) {
            // A supplier that returns null raises NullPointerException here; Forge raises
            // IllegalStateException.
            value = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T val = get();
        if (val != null) consumer.accept(val);
    }

    /**
     * Forge's map returns a plain Optional, and lazyMap returns a LazyOptional; this stub's map is
     * lazy and is invalidated with this one.
     */
    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        if (!isPresent()) return empty();
        LazyOptional<U> mapped = LazyOptional.of(() -> mapper.apply(get()));
        addListener(self -> mapped.invalidate());
        return mapped;
    }

    public Optional<T> resolve() {
        return isPresent() ? Optional.ofNullable(get()) : Optional.empty();
    }

    public T orElse(T other) {
        T val = get();
        return val != null ? val : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T val = get();
        return val != null ? val : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        T val = get();
        if (val == null) throw exception.get();
        return val;
    }

    public void addListener(Consumer<LazyOptional<T>> listener) {
        if (isPresent()) listeners.add(listener);
        else listener.accept(this);
    }

    public void invalidate() {
        if (!valid || this == EMPTY) return;
        valid = false;
        value = null;
        for (Consumer<LazyOptional<T>> listener : new ArrayList<>(listeners)) listener.accept(this);
        listeners.clear();
    }
}
