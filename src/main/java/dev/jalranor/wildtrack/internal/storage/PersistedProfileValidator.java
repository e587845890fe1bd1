package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Decides whether a stored profile may stand for a chunk's current content. */
final class PersistedProfileValidator {
    enum Validation {
        MATCH,
        WRONG_DIMENSION,
        WRONG_CHUNK,
        UNKNOWN_FINGERPRINT,
        CONTENT_CHANGED
    }

    private PersistedProfileValidator() {
    }

    /**
     * Only a known fingerprint equal to the current one matches; an unknown one proves nothing.
     */
    static Validation validate(SubterraneanProfile persisted, ResourceKey<Level> dimension, ChunkPos chunk,
            ContentFingerprint current) {
        if (!persisted.dimension().equals(dimension)) {
            return Validation.WRONG_DIMENSION;
        }
        if (!persisted.chunkPosition().equals(chunk)) {
            return Validation.WRONG_CHUNK;
        }
        if (!persisted.contentFingerprint().known()) {
            return Validation.UNKNOWN_FINGERPRINT;
        }
        return persisted.contentFingerprint().equals(current) ? Validation.MATCH : Validation.CONTENT_CHANGED;
    }
}
