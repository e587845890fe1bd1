// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
