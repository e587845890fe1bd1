// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace("empty"), new Fluid());
    public static final Fluid WATER = BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace("water"), new Fluid(),
            Identifier.withDefaultNamespace("water"));

    private Fluids() {}
}
