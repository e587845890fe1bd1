/*
 * Runs registered chunk analyzers on an executor over chunk snapshots and holds their output until
 * a caller publishes it. schedule turns one snapshot into one queued job per analyzer whose
 * profile the snapshot supports, replacing any queued job for the same analyzer, dimension and
 * chunk, then submits one runNext task per accepted job. runNext takes the best-ranked job, runs
 * the analyzer outside the lock and stores its buffered commands in a bounded completed list.
 * publishReady later drains that list, applying commands only when the chunk's revision is
 * unchanged. One lock guards every queue, map and counter.
 */
package dev.jalranor.wildtrack.internal.analysis;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.observation.AnalysisPriority;
import dev.jalranor.wildtrack.api.observation.AnalysisSchedulerStats;
import dev.jalranor.wildtrack.api.observation.ChunkAnalysisProvider;
import dev.jalranor.wildtrack.api.observation.ChunkAnalysisRegistry;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.ObservationOutput;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationProviderRegistry;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.provider.ProviderCapability;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class DefaultAnalysisScheduler implements ChunkAnalysisRegistry {
    // Highest priority rank first, then first come first served.
    private static final Comparator<QueuedAnalysis> ORDER = Comparator
            .comparingInt((QueuedAnalysis job) -> job.priority().rank()).reversed()
            .thenComparingLong(QueuedAnalysis::sequence);

    /**
     * Held only for bookkeeping, never while an analyzer runs, a revision is looked up or commands
     * are applied.
     */
    private final Object lock = new Object();
    private final LocationProviderRegistry providers;
    private final Executor executor;
    private final AnalysisSchedulerBudget budget;
    /**
     * HashMap iteration order decides which analyzer's job for one snapshot gets the lower
     * sequence, so that order is unspecified.
     */
    private final Map<ProviderId, Registration> registrations = new HashMap<>();
    /**
     * Newest revision accepted per key while its job is queued or running; schedule rejects
     * same-or-older snapshots with it, runNext detects superseded jobs with it, and finishing or
     * evicting a job clears it only if it still holds that job's revision.
     */
    private final Map<JobKey, Long> latestRevision = new HashMap<>();
    /**
     * Ordered by ORDER: a rank 3 job with sequence 9 is polled before a rank 1 job with sequence
     * 0, and equal ranks leave in ascending sequence.
     */
    private final PriorityQueue<QueuedAnalysis> queue = new PriorityQueue<>(ORDER);
    /**
     * Successful results, oldest first, capped at maximumCompletedResults.
     */
    private final ArrayDeque<CompletedAnalysis> completed = new ArrayDeque<>();
    /**
     * Increments once per accepted job, giving arrival order for priority ties.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Counts jobs refused on a full queue, jobs evicted for higher priority, and oldest completed
     * results pushed out by overflow.
     */
    private long dropped;
    /**
     * Counts jobs skipped in runNext and results rejected in publishReady because their revision
     * no longer matches.
     */
    private long stale;
    private long failed;
    private long published;
    private int running;

    public DefaultAnalysisScheduler(
            final LocationProviderRegistry providers,
            final Executor executor,
            final AnalysisSchedulerBudget budget
    ) {
        this.providers = Objects.requireNonNull(providers, "providers");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.budget = Objects.requireNonNull(budget, "budget");
    }

    /**
     * Rejects mismatched ids or a missing LOADED_CHUNK_ANALYSIS capability, registers the
     * descriptor with the provider registry to get the publisher, and keeps it with the analyzer
     * so every result for this provider is applied through it; a second registration of the same
     * id throws IllegalStateException.
     */
    @Override
    public LocationPublisher register(final ProviderDescriptor descriptor, final ChunkAnalysisProvider analyzer) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(analyzer, "analyzer");
        if (!descriptor.id().equals(analyzer.id())) {
            throw new IllegalArgumentException("Analyzer and descriptor provider IDs must match");
        }
        if (!descriptor.capabilities().contains(ProviderCapability.LOADED_CHUNK_ANALYSIS)) {
            throw new IllegalArgumentException("Analyzer requires LOADED_CHUNK_ANALYSIS capability");
        }
        final LocationPublisher publisher = this.providers.register(descriptor);
        synchronized (this.lock) {
            if (this.registrations.putIfAbsent(descriptor.id(), new Registration(analyzer, publisher)) != null) {
                throw new IllegalStateException("Analyzer is already registered: " + descriptor.id());
            }
        }
        return publisher;
    }

    /**
     * Returns how many jobs were accepted; for example, with two matching analyzers where one
     * already holds revision 7 and the snapshot is revision 7, the result is 1.
     */
    public int schedule(final ChunkObservationSnapshot snapshot, final AnalysisPriority priority) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(priority, "priority");
        final List<QueuedAnalysis> accepted = new ArrayList<>();
        synchronized (this.lock) {
            for (final Registration registration : this.registrations.values()) {
                if (!snapshot.supports(registration.analyzer().profile())) {
                    continue;
                }
                final JobKey key = new JobKey(
                        registration.analyzer().id(),
                        snapshot.dimension(),
                        snapshot.chunkPosition()
                );
                final Long previous = this.latestRevision.get(key);
                // Equal revisions are skipped too, so resubmitting a snapshot whose job is still
                // pending adds nothing.
                if (previous != null && previous >= snapshot.revision()) {
                    continue;
                }
                // Removing the older job first means a replacement never needs eviction: a full
                // queue of 1024 that holds this key drops to 1023. The executor task submitted for
                // the removed job still runs and just polls another job or finds the queue empty.
                this.queue.removeIf(queued -> queued.key().equals(key));
                // On a full queue the job is accepted only if a strictly lower-ranked job can be
                // evicted; otherwise it is counted as dropped and its revision is not recorded.
                if (this.queue.size() >= this.budget.maximumQueuedJobs() && !dropWorstFor(priority)) {
                    ++this.dropped;
                    continue;
                }
                this.latestRevision.put(key, snapshot.revision());
                final QueuedAnalysis job = new QueuedAnalysis(
                        key,
                        snapshot,
                        priority,
                        this.sequence.getAndIncrement(),
                        registration
                );
                this.queue.add(job);
                accepted.add(job);
            }
        }
        // Submitting after the lock is released keeps analyzers from ever running under the lock,
        // even with an executor that runs tasks on the calling thread. Each task is not tied to
        // its job; runNext polls whatever ranks best.
        accepted.forEach(ignored -> this.executor.execute(this::runNext));
        return accepted.size();
    }

    // Evicts the lowest-priority queued job if it ranks strictly below the incoming priority.
    private boolean dropWorstFor(final AnalysisPriority incoming) {
        // Ties among the lowest rank resolve in the priority queue's iteration order, which is not
        // sorted. With a queue full of rank 2 jobs, an incoming rank 2 is refused while a rank 3
        // evicts one of them.
        final QueuedAnalysis worst = this.queue.stream()
                .min(Comparator.comparingInt(job -> job.priority().rank()))
                .orElse(null);
        if (worst == null || worst.priority().rank() >= incoming.rank()) {
            return false;
        }
        this.queue.remove(worst);
        // The two-argument remove leaves the entry alone if a different revision is now mapped.
        this.latestRevision.remove(worst.key(), worst.snapshot().revision());
        ++this.dropped;
        return true;
    }

    private void runNext() {
        final QueuedAnalysis job;
        synchronized (this.lock) {
            job = this.queue.poll();
            // More tasks than jobs can exist after replacements and evictions, so an empty queue
            // is normal.
            if (job == null) {
                return;
            }
            // The job is skipped when its key now maps to another revision or to nothing.
            if (!Objects.equals(this.latestRevision.get(job.key()), job.snapshot().revision())) {
                ++this.stale;
                return;
            }
            ++this.running;
        }

        final CollectingOutput output = new CollectingOutput();
        boolean succeeded = false;
        try {
            // The analyzer writes into a buffer, not the publisher, so nothing is published until
            // publishReady confirms the revision.
            job.registration().analyzer().analyze(job.snapshot(), output);
            succeeded = true;
        } catch (final RuntimeException exception) {
            synchronized (this.lock) {
                ++this.failed;
            }
        } finally {
            synchronized (this.lock) {
                --this.running;
                // Clearing the entry lets the same revision be scheduled again: after revision 5
                // finishes, a new revision 5 snapshot is accepted because no previous value
                // remains. A newer pending revision is kept by the two-argument remove.
                this.latestRevision.remove(job.key(), job.snapshot().revision());
                if (succeeded) {
                    // At the cap the oldest result is discarded and counted as dropped, so with a
                    // cap of 256 the 257th success evicts the first.
                    if (this.completed.size() >= this.budget.maximumCompletedResults()) {
                        this.completed.removeFirst();
                        ++this.dropped;
                    }
                    this.completed.addLast(new CompletedAnalysis(
                            job.key(),
                            job.snapshot().revision(),
                            job.registration().publisher(),
                            output.commands()
                    ));
                }
            }
        }
    }

    /**
     * Polls results one at a time so the lock is never held while the lookup or publisher runs.
     */
    public PublicationReport publishReady(final ChunkRevisionLookup revisions, final int maximumResults) {
        if (maximumResults < 1) {
            throw new IllegalArgumentException("Publication limit must be positive");
        }
        int applied = 0;
        int rejected = 0;
        // Both applied and rejected results count toward the limit: with a limit of 2 and three
        // held results where the first is stale, one is rejected, one applied and one remains.
        while (applied + rejected < maximumResults) {
            final CompletedAnalysis result;
            synchronized (this.lock) {
                result = this.completed.pollFirst();
            }
            if (result == null) {
                break;
            }
            // Results computed against an outdated chunk revision are discarded.
            final long current = revisions.currentRevision(result.key().dimension(), result.key().chunk());
            if (current != result.revision()) {
                ++rejected;
                synchronized (this.lock) {
                    ++this.stale;
                }
                continue;
            }
            // Commands replay in the order the analyzer emitted them, upserts and invalidations
            // interleaved.
            result.commands().forEach(command -> command.apply(result.publisher()));
            ++applied;
            synchronized (this.lock) {
                ++this.published;
            }
        }
        // The remaining count is read after the loop, so results completed meanwhile are included.
        synchronized (this.lock) {
            return new PublicationReport(applied, rejected, this.completed.size());
        }
    }

    @Override
    public AnalysisSchedulerStats stats() {
        // Taking every counter under the lock makes the numbers consistent with one another.
        synchronized (this.lock) {
            return new AnalysisSchedulerStats(
                    this.queue.size(),
                    this.running,
                    this.completed.size(),
                    this.dropped,
                    this.stale,
                    this.failed,
                    this.published
            );
        }
    }

    private record Registration(ChunkAnalysisProvider analyzer, LocationPublisher publisher) {}

    /**
     * Identifies one analyzer's view of one chunk in one dimension; replacement and revision
     * tracking both key on it.
     */
    private record JobKey(ProviderId provider, ResourceKey<Level> dimension, ChunkPos chunk) {}

    private record QueuedAnalysis(
            JobKey key,
            ChunkObservationSnapshot snapshot,
            AnalysisPriority priority,
            long sequence,
            Registration registration
    ) {}

    /**
     * revision is the snapshot revision the commands were computed from, checked at publication.
     */
    private record CompletedAnalysis(
            JobKey key,
            long revision,
            LocationPublisher publisher,
            List<OutputCommand> commands
    ) {}

    /**
     * Sealed so only upsert and invalidate commands can be buffered and replayed.
     */
    private sealed interface OutputCommand permits PublishCommand, InvalidateCommand {
        void apply(LocationPublisher publisher);
    }

    private record PublishCommand(LocationObservation observation) implements OutputCommand {
        @Override
        public void apply(final LocationPublisher publisher) {
            publisher.upsert(this.observation);
        }
    }

    private record InvalidateCommand(LocationId id) implements OutputCommand {
        @Override
        public void apply(final LocationPublisher publisher) {
            publisher.invalidate(this.id);
        }
    }

    /**
     * Records what an analyzer emits instead of publishing it, rejecting null observations and ids
     * at the moment they are emitted.
     */
    private static final class CollectingOutput implements ObservationOutput {
        private final List<OutputCommand> commands = new ArrayList<>();

        @Override
        public void publish(final LocationObservation observation) {
            this.commands.add(new PublishCommand(Objects.requireNonNull(observation, "observation")));
        }

        @Override
        public void invalidate(final LocationId id) {
            this.commands.add(new InvalidateCommand(Objects.requireNonNull(id, "id")));
        }

        List<OutputCommand> commands() {
            // Returns an unmodifiable copy, so the stored result cannot change afterward.
            return List.copyOf(this.commands);
        }
    }
}
