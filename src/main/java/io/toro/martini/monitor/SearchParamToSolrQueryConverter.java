/*
 * Turns a SearchParam into a Solr query for monitor documents. The free-text query becomes the
 * main query, each field value list becomes its own filter query, and cost, received time and
 * response time become range filters. Paging, facet fields and a newest-first sort are set last.
 * Solr intersects filter queries, so every supplied field narrows the results. The facet limit is
 * read from the supplier on each apply call, so a changed limit applies from the next query on.
 */
package io.toro.martini.monitor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

final class SearchParamToSolrQueryConverter implements Function<SearchParam, SolrQuery> {

    /**
     * Solr field names used in the filter queries; some are also used as facet fields and as the
     * sort field.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TRACKER_ID = "trackerId";
    private static final String KEY_TIME_RECEIVED = "timeReceived";
    private static final String KEY_RESPONSE_TIME = "responseTime";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_SERVICE_NAME = "serviceName";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_COST = "cost";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_GROUPS = "userGroups";
    private static final String KEY_ENDPOINT_NAME = "endpointName";
    private static final String KEY_ENDPOINT_TYPE = "endpointType";
    private static final String KEY_URL = "url";
    private static final String KEY_REMOTE_ADDRESS = "remoteAddress";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LOCATION = "location";

    private final IntSupplier facetLimitProvider;

    SearchParamToSolrQueryConverter(IntSupplier facetLimitProvider) {
        this.facetLimitProvider = facetLimitProvider;
    }

    @Override
    public SolrQuery apply(SearchParam param) {
        String queryString = param.query();
        if (Strings.isNullOrEmpty(queryString)) {
            // If no query is specified, wildcard to match all documents
            queryString = "*:*";
        }
        SolrQuery query = new SolrQuery(queryString);

        // Each call adds at most one filter query, and null, empty or all-null values add nothing.
        // The overload runs by the accessor's declared type: lists go straight to the List
        // version, and single values are wrapped in a one-element list first.
        addParam(query, KEY_ID, param.id());
        addParam(query, KEY_TRACKER_ID, param.trackerId());
        addParam(query, KEY_PACKAGE_NAME, param.packageName());
        addParam(query, KEY_SERVICE_NAME, param.serviceName());
        addParam(query, KEY_SUCCESS, param.success());
        addParam(query, KEY_USER, param.user());
        addParam(query, KEY_USER_GROUPS, param.userGroups());
        addParam(query, KEY_ENDPOINT_NAME, param.endpointName());
        addParam(query, KEY_ENDPOINT_TYPE, param.endpointType());
        addParam(query, KEY_URL, param.url());
        addParam(query, KEY_REMOTE_ADDRESS, param.remoteAddress());
        addParam(query, KEY_COUNTRY, param.country());
        addParam(query, KEY_LOCATION, param.location());

        // A missing bound becomes Solr's open-ended *, so minCost 5 with no maxCost gives cost:[5
        // TO *].
        if (param.minCost() != null || param.maxCost() != null) {
            Object minCost = param.minCost() == null ? "*" : param.minCost();
            Object maxCost = param.maxCost() == null ? "*" : param.maxCost();
            addParam(query, KEY_COST, minCost, maxCost);
        }

        if (param.startDate() != null || param.endDate() != null) {
            Object startDate = param.startDate() == null ? "*" :
                    formatDateToUTC(param.startDate());
            Object endDate = param.endDate() == null ? "*" :
                    formatDateToUTC(param.endDate());
            addParam(query, KEY_TIME_RECEIVED, startDate, endDate);
        }

        Range<Long> responseTime = param.responseTime();
        // Unlike cost and dates, this filter is added whenever a Range object exists, even with
        // both bounds null, which gives responseTime:[* TO *].
        if (responseTime != null) {
            Object startResponseTime = responseTime.getLowerBound() == null ? "*" : responseTime.getLowerBound();
            Object endResponseTime = responseTime.getUpperBound() == null ? "*" : responseTime.getUpperBound();
            addParam(query, KEY_RESPONSE_TIME, startResponseTime, endResponseTime);
        }

        // Start is the zero-based row offset from the one-based page number, so page 3 with page
        // size 20 starts at row 40.
        return query.setRows(param.pageSize())
                .setStart((param.getPageNumber() - 1) * param.getPageSize())
                .setFacetLimit(facetLimitProvider.getAsInt())
                .addFacetField(
                        KEY_PACKAGE_NAME,
                        KEY_ENDPOINT_TYPE,
                        KEY_USER,
                        KEY_URL,
                        KEY_SUCCESS)
                .addSort(KEY_TIME_RECEIVED, SolrQuery.ORDER.desc);
    }

    /**
     * Builds an inclusive range filter key:[arg1 TO arg2], with the bounds inserted exactly as
     * String.format prints them.
     */
    private void addParam(SolrQuery query, String key, Object arg1, Object arg2) {
        query.addFilterQuery(String.format("%s:[%s TO %s]", key, arg1, arg2));
    }

    private void addParam(SolrQuery query, String key, Object value) {
        addParam(query, key, Collections.singletonList(value));
    }

    /**
     * Nulls are dropped and the rest are turned into strings before the filter's shape is chosen.
     * One non-empty value gives key:value with Solr's special characters escaped, so foo bar
     * becomes foo\ bar. A single empty string adds nothing. Two or more values give key:(a OR b),
     * skipping empty ones, so a document matches if it has any of them.
     */
    private void addParam(SolrQuery query, String key, List<?> values) {
        if (values == null || values.size() == 0) return;

        List<String> vals = values.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());

        if (vals.size() == 1 && !vals.get(0).isEmpty()) {
            String value = vals.get(0);

            query.addFilterQuery(String.format(
                    "%s:%s",
                    key,
                    ClientUtils.escapeQueryChars(value)));
        } else if (vals.size() > 1) {
            // Several values: a document matching any of them
            query.addFilterQuery(String.format(
                    "%s:(%s)",
                    key,
                    vals.stream().filter(v -> !v.isEmpty()).map(ClientUtils::escapeQueryChars)
                            .collect(Collectors.joining(" OR "))));
        }
    }

    @VisibleForTesting
    String formatDateToUTC(Date date) {
        if (date == null) return "*";

        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
                .withZoneSameInstant(ZoneId.of("UTC"))
                .format(DateTimeFormatter.ISO_INSTANT);
    }

    @VisibleForTesting
    IntSupplier getFacetLimitProvider() {
        return facetLimitProvider;
    }
}
