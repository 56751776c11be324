/*
 * Specialises the document query converter for EndpointInvokeDocumentQuery by adding two term
 * fields, endpointType and endpointName, to the common search fields. createBuilder reads them
 * when converting from a model. doBackward appends them after the base class has filled the rest.
 */
package io.toro.martini.gloop.converter.impl;

import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.monitor.EndpointInvokeDocumentQuery;
import io.toro.martini.monitor.Term;

import org.springframework.stereotype.Component;

@Component
public final class EndpointInvokeDocumentQueryConverter
		extends AbstractDocumentQueryConverter<EndpointInvokeDocumentQuery, EndpointInvokeDocumentQuery.Builder> {
	/**
	 * Reference model passed to the base class; it also supplies the endpointType and endpointName
	 * children fetched in doBackward.
	 */
	static final String REFERENCE_MODEL = "io.toro.martini.monitor.EndpointInvokeDocumentQuery";

	EndpointInvokeDocumentQueryConverter() {
		super(EndpointInvokeDocumentQuery.class, REFERENCE_MODEL);
	}

	@Override
	protected EndpointInvokeDocumentQuery.Builder createBuilder(final GloopModel source) {
		return new EndpointInvokeDocumentQuery.Builder()
				.endpointType(toTerm("endpointType", source))
				.endpointName(toTerm("endpointName", source));
	}

	/**
	 * Calls the base method first so the shared fields are written, then appends this query's own
	 * term lists using the inherited termConverter.
	 */
	@Override
	protected GloopModel doBackward(final EndpointInvokeDocumentQuery document) {
		final GloopModel model = super.doBackward(document);

		final GloopModel endpointType = (GloopModel) model.get("endpointType");
		for (final Term term : document.getEndpointType()) {
			endpointType.leftShift(termConverter.doBackward(term));
		}

		final GloopModel endpointName = (GloopModel) model.get("endpointName");
		for (final Term term : document.getEndpointName()) {
			endpointName.leftShift(termConverter.doBackward(term));
		}

		return model;
	}
}
