/*
 * Typed read access to metadata entries, looked up by MetadataKey.
 */
package dev.jalranor.wildtrack.api.metadata;

import java.util.Optional;
import java.util.Set;

public interface MetadataView {
    <T> Optional<T> get(MetadataKey<T> key);

    Set<MetadataKey<?>> keys();
}
