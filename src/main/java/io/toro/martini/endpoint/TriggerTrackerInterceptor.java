/*
 * Attaches a tracker to each invocation of a tracked endpoint and moves it to Started, then to
 * Finished or Failed. preFire reuses a tracker whose id is stored in the context under internalId
 * or $trackerId, or creates one, and stores it under $tracker. The post-fire hooks read it back
 * from there, so preFire must run first for them to find it. Untracked endpoints pass through
 * untouched.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import io.toro.martini.tracker.Tracker;
import io.toro.martini.tracker.TrackerFactory;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TriggerTrackerInterceptor implements TriggerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(TriggerTrackerInterceptor.class);

    private final TrackerFactory trackerFactory;

    TriggerTrackerInterceptor(TrackerFactory trackerFactory) {
        this.trackerFactory = Preconditions.checkNotNull(trackerFactory, "null trackerFactory");
    }

    @Override
    public boolean preFire(final Context context, final Endpoint endpoint) {

        if (!endpoint.track()) {
            logger.trace("Tracking is disabled for endpoint '{}'", endpoint.name());
            // Returning true lets the invocation go ahead without tracking.
            return true;
        }

        //
        // find an existing tracker instance for this endpoint in the context's variables
        // or start a new one
        //

        Tracker tracker = null;
        Queue<String> ids = new LinkedList<>();

        // Keys are tried in order, and each non-null id is queued even when its load fails, so a
        // new tracker can reuse the first id found; e.g. with internalId "a" not loadable and
        // $trackerId absent, the created tracker gets id "a".
        for (String key : new String[] { "internalId", "$trackerId" }) {

            String internalId = (String) context.get(key);

            if (internalId != null) {
                ids.add(internalId);

                Optional<Tracker> loaded = trackerFactory.load(internalId);
                if (loaded.isPresent()) {
                    tracker = loaded.get();
                    break;
                }
            }
        }

        if (tracker == null) {

            String internalId = ids.poll();

            if (internalId == null) {
                internalId = UUID.randomUUID().toString();
            }

            tracker = trackerFactory.create(internalId, endpoint);
        }

        logger.debug("Invocation of endpoint '{}' attached to tracking id '{}'", endpoint.name(), tracker.id());

        // Both keys get the tracker's id, so later endpoints sharing this context find the same
        // tracker whichever key they check.
        for (String key : new String[] { "internalId", "$trackerId" }) {
            context.put(key, tracker.id());
        }

        context.put("$tracker", tracker);
        tracker.moveTo("Started");

        return true;
    }

    @Override
    public void postFireSuccess(Context context, Endpoint endpoint, Object result) {

        if (!endpoint.track()) {
            return;
        }

        Tracker tracker = (Tracker) context.get("$tracker");
        try {
            // A failed transition is only logged, and the successful result is left unaffected.
            tracker.moveTo("Finished");
        } catch (Exception ex) {
            logger.warn("Invocation of endpoint '{}' was successful, but transition to 'Finished' state of tracker '{}' failed", endpoint.name(), tracker, ex);
        }
    }

    @Override
    public Throwable postFireFailed(Context context, Endpoint endpoint, Throwable throwable) {

        if (!endpoint.track()) {
            return throwable;
        }

        Tracker tracker = (Tracker) context.get("$tracker");

        if (tracker == null) {
            logger.warn("Tracker not found in context of '{}', so state could not be recorded", endpoint.name());
            return throwable;
        }

        try {
            tracker.moveTo("Failed", throwable);
            // Wrapping the original throwable puts the tracker id into the message the caller
            // receives.
            return new Throwable("[tracker:" + tracker.id() + "]", throwable);
        } catch (Exception ex) {
            logger.warn("Invocation of endpoint '{}' failed, and the transition to 'Failed' state of tracker '{}' wasn't recorded either", endpoint.name(), tracker, ex);
            return throwable;
        }
    }
}
