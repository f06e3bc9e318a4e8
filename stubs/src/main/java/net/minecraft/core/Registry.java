// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier getKey(T value);
    Stream<T> stream();

    static <T> T register(Registry<T> registry, String path, T value) {
        ((Mapped<T>) registry).ids.put(value, Identifier.withDefaultNamespace(path));
        return value;
    }

    class Mapped<T> implements Registry<T> {
        private final Map<T, Identifier> ids = new LinkedHashMap<>();
        /**
         * Unknown values give null, not a defaulted registry's default id.
         */
        public Identifier getKey(T value) { return ids.get(value); }
        public Stream<T> stream() { return ids.keySet().stream(); }
    }
}
