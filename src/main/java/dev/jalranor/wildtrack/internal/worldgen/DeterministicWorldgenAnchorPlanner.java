package dev.jalranor.wildtrack.internal.worldgen;

import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorPlan;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorRule;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorPlan;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorRule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The same seed, dimension, rule and region always give the same anchor. No state is kept between
 * calls.
 */
public final class DeterministicWorldgenAnchorPlanner {
    public static final int MAXIMUM_REGION_RADIUS = 8;

    public WorldgenAnchorPlan plan(WorldgenAnchorRequest request) {
        Objects.requireNonNull(request, "request");
        int spacing = request.rule().spacingChunks();
        // floorDiv keeps negative chunks in the right region: with spacing 8, chunk -1 falls in
        // region -1, not 0.
        int regionX = Math.floorDiv(request.candidateChunk().x(), spacing);
        int regionZ = Math.floorDiv(request.candidateChunk().z(), spacing);
        return planRegion(
                request.worldSeed(),
                request.dimension(),
                request.rule(),
                regionX,
                regionZ
        );
    }

    public List<WorldgenAnchorPlan> planAround(
            WorldgenAnchorRequest request,
            int regionRadius
    ) {
        Objects.requireNonNull(request, "request");
        if (regionRadius < 0 || regionRadius > MAXIMUM_REGION_RADIUS) {
            throw new IllegalArgumentException(
                    "Worldgen anchor region radius must be between 0 and " + MAXIMUM_REGION_RADIUS
            );
        }

        WorldgenAnchorPlan center = plan(request);
        List<WorldgenAnchorPlan> plans = new ArrayList<>(
                (regionRadius * 2 + 1) * (regionRadius * 2 + 1)
        );
        // Regions are listed row by row, z outer and x inner. Radius 8 gives 17 x 17 = 289 plans.
        for (int offsetZ = -regionRadius; offsetZ <= regionRadius; offsetZ++) {
            for (int offsetX = -regionRadius; offsetX <= regionRadius; offsetX++) {
                plans.add(planRegion(
                        request.worldSeed(),
                        request.dimension(),
                        request.rule(),
                        center.regionX() + offsetX,
                        center.regionZ() + offsetZ
                ));
            }
        }
        return List.copyOf(plans);
    }

    public WorldgenRelativeAnchorPlan planRelative(WorldgenRelativeAnchorRequest request) {
        Objects.requireNonNull(request, "request");
        WorldgenAnchorPlan origin = request.origin();
        WorldgenRelativeAnchorRule rule = request.rule();
        // Dimension and both rule ids are folded in, so different rules or dimensions diverge
        // under the same world seed.
        long identityHash = hashUtf8(request.dimension().identifier().toString());
        identityHash = mix64(identityHash ^ hashUtf8(origin.ruleId().toString()));
        identityHash = mix64(identityHash ^ hashUtf8(rule.id().toString()));
        long seed = mix64(
                request.worldSeed()
                        ^ rule.salt()
                        ^ identityHash
                        ^ mix64((long) origin.regionX() * 0x9e3779b97f4a7c15L)
                        ^ mix64((long) origin.regionZ() * 0xc2b2ae3d27d4eb4fL)
                        ^ mix64((long) origin.anchorChunk().x() * 0xd6e8feb86659fd93L)
                        ^ mix64((long) origin.anchorChunk().z() * 0xa5a3564e27f8862bL)
        );
        // distance lies in [minimum, maximum]. Equal bounds give a fixed distance.
        int distance = rule.minimumDistanceChunks()
                + bounded(
                mix64(seed ^ 0x94d049bb133111ebL),
                rule.maximumDistanceChunks() - rule.minimumDistanceChunks() + 1
        );
        // A square ring at Chebyshev distance d has 8d chunks. A distance of zero makes the bound
        // zero, and floorMod throws.
        int perimeterIndex = bounded(
                mix64(seed ^ 0xbf58476d1ce4e5b9L),
                distance * 8
        );
        Offset offset = perimeterOffset(distance, perimeterIndex);
        ChunkPos anchor = new ChunkPos(
                origin.anchorChunk().x() + offset.x(),
                origin.anchorChunk().z() + offset.z()
        );
        return new WorldgenRelativeAnchorPlan(
                rule.id(),
                origin.ruleId(),
                origin.anchorChunk(),
                anchor,
                distance
        );
    }

    private static WorldgenAnchorPlan planRegion(
            long worldSeed,
            ResourceKey<Level> dimension,
            WorldgenAnchorRule rule,
            int regionX,
            int regionZ
    ) {
        long identityHash = hashUtf8(dimension.identifier().toString());
        identityHash = mix64(identityHash ^ hashUtf8(rule.id().toString()));
        // Coordinates are widened to long before multiplying, so large regions don't overflow int.
        long regionSeed = mix64(
                worldSeed
                        ^ rule.salt()
                        ^ identityHash
                        ^ mix64((long) regionX * 0x9e3779b97f4a7c15L)
                        ^ mix64((long) regionZ * 0xc2b2ae3d27d4eb4fL)
        );

        // Offsets fall in [0, spacing - separation), so anchors in neighbouring regions lie at
        // least separation + 1 chunks apart on that axis. With spacing 32 and separation 8, region
        // 2 anchors fall between chunks 64 and 87.
        int offsetBound = rule.spacingChunks() - rule.separationChunks();
        int offsetX = bounded(mix64(regionSeed ^ 0x632be59bd9b4e019L), offsetBound);
        int offsetZ = bounded(mix64(regionSeed ^ 0x8cb92ba72f3d8dd7L), offsetBound);
        return new WorldgenAnchorPlan(
                rule.id(),
                regionX,
                regionZ,
                new ChunkPos(
                        regionX * rule.spacingChunks() + offsetX,
                        regionZ * rule.spacingChunks() + offsetZ
                )
        );
    }

    private static int bounded(long value, int bound) {
        // floorMod keeps the result in [0, bound) even for negative hashes, so the int cast cannot
        // overflow.
        return (int) Math.floorMod(value, (long) bound);
    }

    /**
     * Four sides of 2*radius cells each, each starting at a corner. Radius 2, index 5 gives side
     * 1, step 1, offset (2, -1).
     */
    private static Offset perimeterOffset(int radius, int index) {
        int sideLength = radius * 2;
        int side = index / sideLength;
        int step = index % sideLength;
        return switch (side) {
            case 0 -> new Offset(-radius + step, -radius);
            case 1 -> new Offset(radius, -radius + step);
            case 2 -> new Offset(radius - step, radius);
            case 3 -> new Offset(-radius, radius - step);
            default -> throw new IllegalStateException("Invalid relative anchor perimeter index");
        };
    }

    /**
     * 64-bit FNV-1a over the UTF-8 bytes.
     */
    private static long hashUtf8(String value) {
        long hash = 0xcbf29ce484222325L;
        for (byte octet : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking stops bytes above 0x7F from sign-extending into the upper bits.
            hash ^= octet & 0xFFL;
            hash *= 1099511628211L;
        }
        return hash;
    }

    /**
     * SplitMix64 finalizer. It spreads every input bit across the output.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private record Offset(int x, int z) {
    }
}
