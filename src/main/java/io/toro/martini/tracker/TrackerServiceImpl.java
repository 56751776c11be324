/*
 * Implements TrackerService mostly by passing calls to the repository, adding resubmission
 * knowledge on top. getDocument rebuilds each state with canBeResubmitted set from whether the
 * trigger factory has a resubmit service for the document's type id and that state's name.
 * resubmitState reads that flag through getUpdatedState before invoking the service, so
 * resubmission depends on the same check. Both writeState variants stream state content to the
 * sink and throw RuntimeException when the state cannot be found.
 */
package io.toro.martini.tracker;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toSet;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.endpoint.TrackerResubmitDeferredTriggerFactory;
import io.toro.martini.tracker.Document.State;
import io.toro.martini.tracker.Document.Type;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class TrackerServiceImpl implements TrackerService {

    private final TrackerRepository trackerRepository;
    private final TrackerResubmitDeferredTriggerFactory trackerResubmitDeferredTriggerFactory;

    public TrackerServiceImpl(
        TrackerRepository trackerRepository,
        TrackerResubmitDeferredTriggerFactory trackerResubmitDeferredTriggerFactory
    ) {
        this.trackerRepository = requireNonNull(trackerRepository, "null tracker repository");
        this.trackerResubmitDeferredTriggerFactory = requireNonNull(
            trackerResubmitDeferredTriggerFactory, "null trigger factory");
    }

    @Override
    public Page<Type> getTypes(DocumentTypeSearchParam param, Pageable pageable) {
        return trackerRepository.findTypes(param, pageable);
    }

    @Override
    public void saveType(Type type) {
        trackerRepository.saveType(type);
    }

    @Override
    public Optional<Type> getType(String id) {
        return trackerRepository.findTypeById(id);
    }

    @Override
    public boolean deleteType(String id) {
        return trackerRepository.deleteType(id);
    }

    @Override
    public Optional<Document> getDocument(String id) {
        Optional<Document> doc = trackerRepository.findDocumentByInternalId(id);
        if (!doc.isPresent()) {
            return Optional.empty();
        }
        Document document = doc.get();
        Collection<State> states = document.states();
        // Null or empty state collections skip the resubmit lookups and return the document as
        // loaded.
        if (states == null || states.isEmpty()) {
            return Optional.of(document);
        }
        // One type id serves every state; only the state name varies between lookups.
        String type = document.type().id();
        Set<State> updatedStates = states
            .stream()
            .map(state -> {
                boolean hasResubmit = trackerResubmitDeferredTriggerFactory
                    .hasResubmitService(type, state.name());
                return state.toBuilder().canBeResubmitted(hasResubmit).build();
            })
            .collect(toSet());
        document = document.toBuilder().states(updatedStates).build();
        return Optional.of(document);
    }

    public Page<Document> getDocumentsByType(String typeId, Pageable pageable) {
        return trackerRepository.findDocumentsByType(typeId, pageable);
    }

    public boolean deleteDocument(String id) {
        return trackerRepository.deleteDocumentByInternalId(id);
    }

    @Override
    public Optional<State> getState(Long stateId) {
        return trackerRepository.findState(stateId);
    }
    
    @Override
    public Optional<State> getState(String documentId, Long stateId) {
    	Collection<State> states = trackerRepository.findStates(documentId);
    	// Loads all of the document's states and returns the first whose uid equals stateId; empty
    	// when none matches.
    	return states.stream().filter(s -> Objects.equals(s.uid(), stateId)).findFirst();
    }

    @Override
    public void writeState(Long stateId, OutputStream sink) throws IOException {
        // The returned Optional only signals whether the state exists; an empty result becomes a
        // RuntimeException naming the id.
        trackerRepository.findState(stateId, sink).orElseThrow(() ->
                new RuntimeException("No such state with id '" + stateId + "' found."));
    }
    
    @Override
    public void writeState(String documentId, Long stateId, OutputStream sink) throws IOException {
        // Confirms the state belongs to documentId before streaming by its uid, so a state id from
        // another document is rejected.
        State state = getState(documentId, stateId).orElseThrow(() ->
        	new RuntimeException("No such state with id '" + stateId + "' found in " +
        			"document '" + documentId + "'"));
        trackerRepository.findState(state.uid(), sink);
    }

    @Override
    public void resubmitState(String documentId, long stateId) {
        // Taken from getDocument so canBeResubmitted reflects the trigger factory's current
        // services.
        State state = getUpdatedState(documentId, stateId);
        if (!state.canBeResubmitted()) {
            throw new IllegalStateException("State with id '" + state.uid() + "' of document '" +
                    documentId + "' does not support resubmission.");
        }
        trackerResubmitDeferredTriggerFactory.invokeResubmitService(documentId, stateId);
    }

    /**
     * Throws IllegalStateException when the document or the state is absent. stateId is boxed, so
     * for example 7 matches a state whose uid is Long 7.
     */
    private State getUpdatedState(String documentId, long stateId) {
        Document document = getDocument(documentId).orElseThrow(() ->
                new IllegalStateException("Document '" + documentId + "' does not exist."));

        return document.states().stream()
                .filter(state -> Objects.equals(state.uid(), stateId))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("State '" + stateId + "' of document " +
                        "'" + documentId + "' does not exist."));
    }
}
