/*
 * Exposes a Solr core of a loaded package over GET. A catch-all endpoint forwards the parsed
 * parameters to the request handler named by the remaining path and returns Solr's raw output. The
 * facet, pivot and stats endpoints each run a fixed query and return one parsed section of the
 * response. Every method takes its parameters from the "params" model attribute, layers its own
 * fixed settings in front of them with wrapAppended, and reports any failure as an APIException.
 */
package io.toro.martini.rest.action.solr;

import io.swagger.annotations.Api;
import io.toro.martini.StringMethods;
import io.toro.martini.api.APIException;
import io.toro.martini.rest.action.solr.model.SolrFacetFields;
import io.toro.martini.rest.action.solr.model.SolrFacetPivots;
import io.toro.martini.rest.action.solr.model.SolrRangeFacets;
import io.toro.martini.rest.action.solr.model.SolrStatistics;
import io.toro.martini.solr.MartiniSolrClient;
import io.toro.martini.solr.util.SolrRequestUtils;
import io.toro.martini.solr.util.SolrUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.NoOpResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = AbstractSolrSearchService.ENDPOINT_MAPPING_PATH,
    produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE,
                MediaType.TEXT_PLAIN_VALUE})
@Api(value = "solr", description = SolrSearchService.DESCRIPTION)
public class SolrSearchService extends AbstractSolrSearchService {

  /** Swagger API doc description **/
  protected static final String DESCRIPTION = "This API is used to search Solr indexes in "
      + " Martini Runtime";

  @ModelAttribute("params")
  public SolrParams getSolrParams(HttpServletRequest request) {
    return SolrRequestUtils.parse(request);
  }

  /**
   * Forward the request to the Solr request handler named by the rest of the
   * path and return the raw response.
   */
  @RequestMapping(value = "**", method = RequestMethod.GET)
  public ResponseEntity<String> search(@PathVariable String packageName,
      @PathVariable String coreName,
      @ModelAttribute("params") SolrParams solrParams,
      HttpServletRequest request) {

    // For .../pkg/core/suggest, qt is "suggest" and the path becomes "/suggest"; a leading slash
    // that is already present is kept. With no path after the core, qt is empty and the request
    // keeps the path QueryRequest chooses itself.
    String qt = getRequestHandler(request);
    try {
      QueryRequest queryRequest = SolrQueryRequest.create(solrParams);
      queryRequest.setResponseParser(
          new NoOpResponseParser(getWriterType(request)));

      if (StringMethods.isNotEmpty(qt)) {
        queryRequest.setPath(qt.startsWith("/") ? qt : "/" + qt);
      }

      // The handler runs with the NoOpResponseParser, so output in the requested wt format passes
      // through unchanged.
      MartiniSolrClient solrClient = getSolrClient(packageName, coreName);
      return createResponse(solrClient.request(queryRequest), request);
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "facet/{facetFieldName}", method = RequestMethod.GET)
  public SolrFacetFields.SolrFacetField getFacet(
      @PathVariable String packageName, @PathVariable String coreName,
      @PathVariable String facetFieldName, @ModelAttribute("params")
      SolrParams params) {
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setFacetMinCount(1);
      solrQuery.setFacetSort("count");
      // The fixed settings come first in wrapAppended, so rows=1 and the count sort win over the
      // caller's values. Any extra facet.field values from the caller are computed too, but only
      // facetFieldName is returned.
      solrQuery.addFacetField(facetFieldName);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return new SolrFacetFields.SolrFacetField(
          response.getFacetField(facetFieldName));
    } catch (Exception e) {
      throw new APIException(e);
    }

  }



  @RequestMapping(value = "facet/{facetFieldName}/names",
      method = RequestMethod.GET)
  public List<String> listFacetNames(@PathVariable String packageName,
      @PathVariable String coreName,
      @PathVariable String facetFieldName, @ModelAttribute("params")
      SolrParams params) {

    try {
      // Runs the full single-facet query and keeps only the names, in count order. An APIException
      // from getFacet is wrapped again by the catch below.
      SolrFacetFields.SolrFacetField facetField = getFacet(packageName, coreName,
          facetFieldName, params);
      List<String> names = new LinkedList<>();

      for (SolrFacetFields.SolrFacetField.SolrCount facet : facetField.getValues()) {
        names.add(facet.getName());
      }
      return names;
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "facets", method = RequestMethod.GET)
  public SolrFacetFields listFacets(@PathVariable String packageName,
      @PathVariable String coreName,
      @ModelAttribute("params") SolrParams params) {

    // Checked before the try, so this APIException is thrown directly. The fields to facet come
    // entirely from the caller's facet.field values.
    if (ArrayUtils.isEmpty(params.getParams("facet.field"))) {
      throw new APIException(
          "Missing required parameter (Must define at least one): "
              + "facet.field");
    }
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setFacet(true);
      solrQuery.setFacetSort("count");
      solrQuery.setFacetMinCount(1);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return new SolrFacetFields(response.getFacetFields());
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "rangefacet/{rangeFieldName}",
      method = RequestMethod.GET)
  public SolrRangeFacets.SolrRangeFacet getDateRangeFacet(
      @PathVariable String packageName, @PathVariable String coreName,
      @PathVariable String rangeFieldName,
      @ModelAttribute("params") SolrParams params) {
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setFacet(true);
      solrQuery.setFacetSort("count");
      solrQuery.setFacetMinCount(1);
      // Solr also needs facet.range.start, end and gap for this field, and these must come from
      // the caller's parameters. The section is then picked out of the response by field name.
      solrQuery.set("facet.range", rangeFieldName);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return new SolrRangeFacets.SolrRangeFacet(SolrUtils
          .findRangeFacet(response.getFacetRanges(), rangeFieldName));
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "pivot/{pivotName}", method = RequestMethod.GET)
  public SolrFacetPivots.SolrFacetPivot getPivot(@PathVariable String packageName,
      @PathVariable String coreName,
      @PathVariable String pivotName,
      @ModelAttribute("params") SolrParams params) {
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setFacetSort("count");
      solrQuery.addFacetPivotField(pivotName);
      solrQuery.setFacet(true);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      // The pivot section is looked up by the exact pivotName string. For example, "cat,inStock"
      // finds the pivot keyed that way, while a differently written list finds no entry.
      return new SolrFacetPivots.SolrFacetPivot(pivotName,
          response.getFacetPivot().get(pivotName));
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "pivots", method = RequestMethod.GET)
  public SolrFacetPivots listPivots(@PathVariable String packageName,
      @PathVariable String coreName,
      @ModelAttribute("params") SolrParams params)
      throws SolrServerException, IOException {
    // Same precondition as listFacets: the pivot fields come only from the caller.
    if (ArrayUtils.isEmpty(params.getParams("facet.pivot"))) {
      throw new APIException(
          "Missing required parameter (Must define at least one): "
              + "facet.pivot");
    }
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setFacetSort("count");
      solrQuery.setFacet(true);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return new SolrFacetPivots(response.getFacetPivot());
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "stats", method = RequestMethod.GET)
  public SolrStatistics listStats(@PathVariable String packageName,
      @PathVariable String coreName,
      @ModelAttribute("params") SolrParams params) {
    // stats=true is set here, but the fields to compute must be given by the caller as
    // stats.field.
    if (ArrayUtils.isEmpty(params.getParams("stats.field"))) {
      throw new APIException(
          "Missing required parameter (Must define at least one):"
              + "stats.field");
    }
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      solrQuery.setGetFieldStatistics(true);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return new SolrStatistics(response.getFieldStatsInfo());
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "stats/{statsName}", method = RequestMethod.GET)
  public FieldStatsInfo getStat(@PathVariable String packageName,
      @PathVariable String coreName, @PathVariable String statsName,
      @ModelAttribute("params") SolrParams params) {
    try {
      SolrQuery solrQuery = new SolrQuery();
      solrQuery.setRows(1);
      // Enables stats for this one field on top of any stats.field the caller passes; only
      // statsName is returned.
      solrQuery.setGetFieldStatistics(statsName);

      QueryResponse response = getSolrClient(packageName, coreName)
          .query(SolrParams.wrapAppended(solrQuery, params));
      return response.getFieldStatsInfo().get(statsName);
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  /**
   * Wrap the raw Solr response string with the content type of the request.
   */
  private ResponseEntity<String> createResponse(NamedList<Object> response,
      HttpServletRequest request) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(getContentType(request));

    // The body is the raw string stored by the NoOpResponseParser. It is sent with the content
    // type that getContentType chooses from the same request.
    String res = (String) response.get("response");

    return new ResponseEntity<>(res, headers, HttpStatus.OK);
  }
}
