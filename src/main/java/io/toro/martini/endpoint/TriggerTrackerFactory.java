/*
 * Builds tracker documents for endpoint invocations. Only endpoints whose track flag is set are
 * supported. Each document is filled from the endpoint's name, service, run-as user and document
 * type, and stamped with the current time.
 */
package io.toro.martini.endpoint;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.RepositoryRecordingTrackerFactory;
import io.toro.martini.tracker.TrackerRepository;

final class TriggerTrackerFactory extends RepositoryRecordingTrackerFactory<Endpoint> {

    TriggerTrackerFactory(TrackerRepository trackerRepository) {
        super(trackerRepository);
    }

    @Override
    public boolean supports(Object source) {
        return source instanceof Endpoint && Endpoint.class.cast(source).track();
    }

    @Override
    protected Document createDocument(final String id, final Endpoint source) {

        Document.Type type = createOrGetType(source.documentType());

        // One clock reading serves as both the external id, as decimal text, and the timestamp, so
        // the two always match.
        final long now = System.currentTimeMillis();
        String username = source.runAs() != null ? source.runAs() : "Anonymous";

        return Document.builder()
                .internalId(id)
                .externalId(now + "")
                .senderId(source.name())
                .receiverId(source.service())
                .username(username)
                .type(type)
                .timestamp(now)
                .build();
    }
}
