/*
 * Takes references from an iterable up to a budget, looks each distinct one up, and passes every
 * non-null result to the observer; it returns how many references were taken, repeats included.
 */
package dev.jalranor.wildtrack.internal.location;

import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.LongFunction;

final class AvailableReferenceVisitor {

	private AvailableReferenceVisitor() {
	}

	static <T> int visit(Iterable<Long> references, LongFunction<T> availableLookup, Consumer<T> observer,
			int budget) {
		if (budget < 1) {
			throw new IllegalArgumentException("Reference budget must be positive");
		}
		HashSet<Long> seen = new HashSet<>();
		int examined = 0;
		Iterator<Long> iterator = references.iterator();
		while (examined < budget && iterator.hasNext()) {
			long reference = iterator.next();
			examined++;
			// A repeat has already used one unit of the budget but is not looked up or observed a
			// second time.
			if (!seen.add(reference)) {
				continue;
			}
			T available = availableLookup.apply(reference);
			if (available != null) {
				observer.accept(available);
			}
		}
		return examined;
	}
}
