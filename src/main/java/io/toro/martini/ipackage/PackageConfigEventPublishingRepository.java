/*
 * Decorates another PackageConfigRepository: reads pass straight through, while save and
 * deleteByName first look the config up in the delegate so they can tell which event, if any, to
 * publish once the delegate has done the work.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Publishes every stored config that is created, changed or deleted through this repository.
 */
final class PackageConfigEventPublishingRepository implements PackageConfigRepository {

    private final PackageConfigRepository delegate;
    private final PackageConfigEventPublisher eventPublisher;

    PackageConfigEventPublishingRepository(PackageConfigRepository delegate, PackageConfigEventPublisher eventPublisher) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        return delegate.findByName(name);
    }

    @Override
    public Collection<PackageConfig> findAll() {
        return delegate.findAll();
    }

    @Override
    public PackageConfig save(PackageConfig packageConfig) {
        // Looked up before the save, so a name not yet stored gives CREATED and a stored one
        // UPDATED; the event carries what the delegate returned, not the argument.
        boolean existed = delegate.findByName(packageConfig.getName()).isPresent();
        PackageConfig saved = delegate.save(packageConfig);
        eventPublisher.publish(existed ? PackageConfigEventPublisher.EventType.UPDATED
                : PackageConfigEventPublisher.EventType.CREATED, saved);
        return saved;
    }

    @Override
    public boolean deleteByName(String name) {
        // Read before deleting so the DELETED event can carry the removed config; nothing is
        // published when the delegate reports no deletion or held no config of that name.
        Optional<PackageConfig> existing = delegate.findByName(name);
        boolean deleted = delegate.deleteByName(name);
        if (deleted && existing.isPresent()) {
            eventPublisher.publish(PackageConfigEventPublisher.EventType.DELETED, existing.get());
        }
        return deleted;
    }

    @Override
    public Set<String> packageNames() {
        return delegate.packageNames();
    }
}
