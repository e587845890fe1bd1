// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.fabricmc.loader.api;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final ObjectShare objectShare = new ObjectShare();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public ObjectShare getObjectShare() {
        return objectShare;
    }
}
