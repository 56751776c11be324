/*
 * Converts between a GloopModel and an InvokeDocumentQuery subtype in both directions, serving as
 * both a Guava Converter and a GloopObjectConverter. doForward gets a builder from the subclass
 * through createBuilder, then fills the shared search fields: term sets through toTerm and the
 * TermConverter, and optional ranges through getModel. doBackward builds a model from the
 * reference model name, then appends each term list and range. Subclasses extend doBackward by
 * calling super and adding their own fields, and they share the single TermConverter instance for
 * their extra term fields.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.monitor.InvokeDocumentQuery;
import io.toro.martini.monitor.Range;
import io.toro.martini.monitor.Term;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * T is the query type produced, and B is the builder type the subclass returns from createBuilder.
 */
abstract class AbstractDocumentQueryConverter<T extends InvokeDocumentQuery, B extends InvokeDocumentQuery.Builder>
        extends Converter<GloopModel, T>
        implements GloopObjectConverter {
    /**
     * supports and convertTo use this to recognise the query type on either side.
     */
    private final Class<T> type;
    /**
     * Reference model name passed to GloopModelBuilder in doBackward; that model supplies the
     * children doBackward fetches and fills.
     */
    private final String   referenceModel;

    /**
     * Package-visible so subclasses convert their own term lists the same way.
     */
    final TermConverter termConverter;

    AbstractDocumentQueryConverter(final Class<T> type, final String referenceModel) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.referenceModel = Objects.requireNonNull(referenceModel, "referenceModel is null");

        this.termConverter = new TermConverter();
    }


    /**
     * Accepts GloopModel to the query type or the reverse. isAssignableFrom allows subtypes on
     * each side.
     */
    @Override
    public boolean supports(final Class from, final Class to) {
        return (GloopModel.class.isAssignableFrom(from) && type.isAssignableFrom(to)) ||
                (type.isAssignableFrom(from) && GloopModel.class.isAssignableFrom(to));
    }

    /**
     * The target class is unused, and the source object alone sets the direction. A GloopModel
     * goes forward, an instance of the query type goes backward, and anything else throws
     * UnsupportedOperationException.
     */
    @Override
    public Object convertTo(final Object from, @SuppressWarnings("unused") final Class to) {
        if (from instanceof GloopModel) {
            return doForward(((GloopModel) from));
        } else if (type.isAssignableFrom(from.getClass())) {
            return doBackward((T) from);
        } else {
            throw new UnsupportedOperationException("Unknown type: " + from + ". Was #supports checked before this method?");
        }
    }

    @Override
    protected T doForward(@Nonnull final GloopModel model) {
        // The subclass builder comes first so its own fields are set before the common ones. A key
        // that is absent from the model becomes an empty term set.
        InvokeDocumentQuery.Builder builder = createBuilder(model)
                .id(toTerm("id", model))
                .associatedTrackerId(toTerm("associatedTrackerId", model))
                .packageName(toTerm("packageName", model))
                .service(toTerm("service", model))
                .user(toTerm("user", model))
                .userGroups(toTerm("userGroups", model));

        // A missing timeInvoked child leaves the time range unset on the builder. Both bounds are
        // read as Date and converted to LocalDateTime.
        final GloopModel timeInvokedModel = getModel("timeInvoked", model);
        if (timeInvokedModel != null) {
            builder.timeInvoked(new Range<>(
                    ConverterUtils.toLocalDateTime(((Date) timeInvokedModel.get("lowerBound"))),
                    ConverterUtils.toLocalDateTime(((Date) timeInvokedModel.get("upperBound")))));
        }

        final GloopModel invokeCostModel = getModel("invokeCost", model);
        if (invokeCostModel != null) {
            builder.invokeCost(new Range<>(
                    ((BigDecimal) invokeCostModel.get("lowerBound")),
                    ((BigDecimal) invokeCostModel.get("upperBound"))));
        }

        // Only a non-null success is passed on, so an absent value keeps whatever the builder
        // starts with.
        final Object success = model.get("success");
        if (success != null) {
            builder.success(((Boolean) success));
        }

        // Both bounds must be present here, because longValue() unboxes each Long and would throw
        // on a null.
        final GloopModel responseTimeModel = getModel("responseTime", model);
        if (responseTimeModel != null) {
            builder = builder.responseTime(new Range<>(
                    ((Long) responseTimeModel.get("lowerBound")).longValue(),
                    ((Long) responseTimeModel.get("upperBound")).longValue()));
        }

        return (T) builder.build();
    }

    /**
     * Every term list is read and iterated, so the query's term getters must return non-null
     * collections. A null range is simply left unset in the model.
     */
    @Override
    protected GloopModel doBackward(final T document) {
        final GloopModel model = GloopModelBuilder.New("document").reference(referenceModel).build();

        final GloopModel idModel = (GloopModel) model.get("id");
        for (final Term term : document.getId()) {
            idModel.leftShift(termConverter.doBackward(term));
        }

        final GloopModel associatedTrackerIdModel = (GloopModel) model.get("associatedTrackerId");
        for (final Term term : document.getAssociatedTrackerId()) {
            associatedTrackerIdModel.leftShift(termConverter.doBackward(term));
        }

        final GloopModel timeInvokedModel = (GloopModel) model.get("timeInvoked");
        final Range<LocalDateTime> timeInvoked = document.getTimeInvoked();
        if (timeInvoked != null) {
            timeInvokedModel.put("lowerBound", ConverterUtils.toDate(timeInvoked.getLowerBound()));
            timeInvokedModel.put("upperBound", ConverterUtils.toDate(timeInvoked.getUpperBound()));
        }

        final GloopModel packageNameModel = (GloopModel) model.get("packageName");
        for (final Term term : document.getPackageName()) {
            packageNameModel.leftShift(termConverter.doBackward(term));
        }

        final GloopModel serviceModel = (GloopModel) model.get("service");
        for (final Term term : document.getService()) {
            serviceModel.leftShift(termConverter.doBackward(term));
        }

        // Unlike the ranges, success is written without a null check.
        model.put("success", document.isSuccess());

        final GloopModel invokeCostModel = (GloopModel) model.get("invokeCost");
        final Range<BigDecimal> invokeCost = document.getInvokeCost();
        if (invokeCost != null) {
            invokeCostModel.put("lowerBound", invokeCost.getLowerBound());
            invokeCostModel.put("upperBound", invokeCost.getUpperBound());
        }

        final GloopModel userModel = (GloopModel) model.get("user");
        for (final Term term : document.getUser()) {
            userModel.leftShift(termConverter.doBackward(term));
        }

        final GloopModel userGroups = (GloopModel) model.get("userGroups");
        for (final Term term : document.getUserGroups()) {
            userGroups.leftShift(termConverter.doBackward(term));
        }

        final GloopModel responseTime = (GloopModel) model.get("responseTime");
        final Range<Long> responseTimeRange = document.getResponseTime();
        if (responseTimeRange != null) {
            responseTime.put("lowerBound", responseTimeRange.getLowerBound());
            responseTime.put("upperBound", responseTimeRange.getUpperBound());
        }

        return model;
    }

    /**
     * doForward calls this first; implementations set the subclass-only fields from the same
     * model.
     */
    protected abstract B createBuilder(final GloopModel model);


    /**
     * Returns the nested model's value rather than the wrapper child, so callers can read
     * lowerBound and upperBound directly. Returns null when the key is absent.
     */
    GloopModel getModel(final String key, final GloopModel source) {
        final GloopModel value = ((GloopModel) source.get(key));
        return value != null ? (GloopModel) value.getValue() : null;
    }

    /**
     * A missing key gives an empty set. Otherwise the child's value is taken as a list of term
     * models, each converted by termConverter and collected into a Set. Equal terms therefore
     * collapse into one, and the list order is not guaranteed to survive.
     */
    Set<Term> toTerm(final String key, final GloopModel source) {
        final GloopModel model = (GloopModel) source.get(key);
        if (model == null) {
            return Collections.emptySet();
        }

        return ((List<GloopModel>) model.getValue()).stream().map(termConverter::doForward).collect(Collectors.toSet());
    }
}
