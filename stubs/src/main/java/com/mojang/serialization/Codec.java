// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;

/** A codec the mod only builds; nothing encodes with it here. */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {};
    Codec<Integer> INT = new Codec<>() {};
    Codec<Double> DOUBLE = new Codec<>() {};

    default Codec<List<A>> listOf() {
        return new Codec<>() {};
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return new Codec<>() {};
    }
}
