/*
 * Runs a monitor search against Solr and reshapes the reply into a DocumentSearchResult. search
 * gets a client from the supplier, converts the SearchParam into a SolrQuery and sends it. It then
 * maps each returned Solr document and each facet field through the injected converters and adds
 * the paging totals. The converters are fixed at construction and cannot be null. Tests can supply
 * their own converters through the four-argument constructor, while the two-argument one wires the
 * default converters with the given facet limit supplier.
 */
package io.toro.martini.monitor;

import com.google.common.annotations.VisibleForTesting;

import io.toro.common.data.Pageable;
import io.toro.martini.Facet;
import io.toro.martini.FacetFieldToFacetConverter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the MonitorSearchService by querying a Solr client
 */
final class SolrMonitorSearchService implements MonitorSearchService {

    private static final Logger logger = LoggerFactory.getLogger(SolrMonitorSearchService.class);

    /**
     * Asked for a client on every search instead of holding one, so the supplier decides which
     * client serves each query.
     */
    private final Supplier<SolrClient> clientProvider;

    private final Function<SearchParam, SolrQuery> paramToQueryConverter;
    private final Function<SolrDocument, Document> solrDocumentToDocumentConverter;
    private final Function<FacetField, Facet> facetFieldToFacetConverter;

    SolrMonitorSearchService(
            Supplier<SolrClient> clientProvider,
            IntSupplier facetLimitProvider) {
        this(clientProvider,
                new SearchParamToSolrQueryConverter(facetLimitProvider),
                new SolrDocumentToDocumentConverter(),
                new FacetFieldToFacetConverter());
    }

    SolrMonitorSearchService(
            Supplier<SolrClient> clientProvider,
            Function<SearchParam, SolrQuery> paramToQueryConverter,
            Function<SolrDocument, Document> solrDocumentToDocumentConverter,
            Function<FacetField, Facet> facetFieldToFacetConverter) {
        // Null collaborators fail here with a named message, rather than later inside search.
        this.clientProvider = Objects.requireNonNull(clientProvider, "clientProvider is null");
        this.paramToQueryConverter = Objects.requireNonNull(paramToQueryConverter, "paramToQueryConverter is null");
        this.solrDocumentToDocumentConverter = Objects.requireNonNull(solrDocumentToDocumentConverter,
                "solrDocumentToDocumentConverter is null");
        this.facetFieldToFacetConverter = Objects.requireNonNull(facetFieldToFacetConverter,
                "facetFieldToFacetConverter is null");
    }

    @Override
    public DocumentSearchResult search(SearchParam param) {
        SolrClient client = clientProvider.get();
        QueryResponse response = queryClient(client, param);
        SolrDocumentList solrDocuments = response.getResults();
        // A reply with no result list gives an empty page with no facets and zero total results,
        // not an exception.
        if (solrDocuments == null) {
            logger.debug("No document found matching the parameters '{}', returning empty search results.", param);
            return emptySearchResult(response, param);
        }

        List<Document> documents = solrDocuments.stream()
                .map(solrDocumentToDocumentConverter)
                .collect(Collectors.toList());
        List<FacetField> facetFields = response.getFacetFields();
        // A missing facet list is treated as no facets, so the stream below never runs on null.
        if (facetFields == null) {
            facetFields = Collections.emptyList();
        }
        List<Facet> facets = facetFields.stream()
                .map(facetFieldToFacetConverter)
                .collect(Collectors.toList());

        PaginatedDocument paginatedDocuments = paginateDocuments(documents, response, param);

        return DocumentSearchResult.create(paginatedDocuments, facets);
    }

    private QueryResponse queryClient(SolrClient client, SearchParam param) {
        try {
            return client.query(paramToQueryConverter.apply(param));
        } catch (SolrServerException | IOException e) {
            throw new RuntimeException(
                    new StringBuilder("Failed to fetch documents matching the parameters '")
                            .append(param)
                            .append("'")
                            .append(" from the client '")
                            .append(client)
                            .append("' due to exception.")
                            .toString(),
                    e);
        }
    }

    private DocumentSearchResult emptySearchResult(
            QueryResponse response, Pageable pageable) {
        // Totals are still read from the response; with a null result list this gives totalResults
        // 0, and totalPages 0 for any positive page size.
        PaginatedDocument paginatedDocuments = paginateDocuments(Collections.<Document>emptyList(),
                response, pageable);

        return DocumentSearchResult.create(paginatedDocuments, Collections.<Facet>emptyList());
    }

    private PaginatedDocument paginateDocuments(List<Document> documents, QueryResponse response,
                                                Pageable pageable) {
        SolrDocumentList results = response.getResults();
        long totalResults = results == null ? 0 : results.getNumFound();
        // The division is done in double and rounded up, so 45 results at page size 20 give
        // ceil(2.25) = 3. A page size below 1 is reported as one page, which also avoids dividing
        // by zero.
        int totalPages = pageable.getPageSize() < 1 ? 1 :
                (int) Math.ceil(totalResults / (double) pageable.getPageSize());
        return PaginatedDocument.builder().totalResults(totalResults).totalPages(totalPages)
                .pageable(pageable).items(documents).build();
    }

    @VisibleForTesting
    Function<SearchParam, SolrQuery> getParamToQueryConverter() {
        return paramToQueryConverter;
    }
}
