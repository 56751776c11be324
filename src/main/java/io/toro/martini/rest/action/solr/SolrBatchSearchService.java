/*
 * Runs several Solr searches against one core in parallel from a single GET and combines their
 * results under the names of the batch entries. BatchSearchRequest splits the request into named
 * per-entry parameter sets plus shared ones. executeSearch layers each entry with any fixed
 * overrides and the shared set, then submits it to a static thread pool. buildResponse waits on
 * every future and maps each result with an endpoint-specific function. The stats and range-facet
 * endpoints return parsed objects, while batchSearch forwards raw response strings and splices
 * them into one JSON object or one XML document.
 */
package io.toro.martini.rest.action.solr;

import com.google.common.base.Function;

import io.swagger.annotations.Api;
import io.toro.martini.api.APIException;
import io.toro.martini.rest.action.solr.model.BatchSearchRequest;
import io.toro.martini.rest.action.solr.model.MergedRangeFacets;
import io.toro.martini.solr.util.SolrUtils;
import io.toro.martini.util.MapUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.NoOpResponseParser;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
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

@Deprecated
@RestController
@RequestMapping(value = AbstractSolrSearchService.ENDPOINT_MAPPING_PATH
    + "/batch",
    produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE,
                MediaType.TEXT_PLAIN_VALUE})
@Api(value = "solr", description = SolrSearchService.DESCRIPTION)
public class SolrBatchSearchService extends AbstractSolrSearchService {

  // One pool serves the whole class: it is sized to the processor count and shared by all
  // concurrent requests, so a batch with more entries than threads waits in the pool's queue.
  private static final ExecutorService threadpool =
      Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

  // Built once per request and bound as "params" for every handler method in this controller.
  @ModelAttribute("params")
  public BatchSearchRequest getSolrParams(HttpServletRequest request) {
    return new BatchSearchRequest(request);
  }

  @RequestMapping(value = "stats/{statsName}", method = RequestMethod.GET)
  public Map<String, FieldStatsInfo> getStats(
      @PathVariable String packageName, @PathVariable String coreName,
      @PathVariable final String statsName,
      @ModelAttribute("params") BatchSearchRequest request) {
    try {
      SolrQuery solrQuery = new SolrQuery();
      // Only the stats section of each response is read, so the document list is kept to one row.
      solrQuery.setRows(1);
      solrQuery.setGetFieldStatistics(statsName);

      Map<String, Future<QueryResponse>> future =
          executeQuery(packageName, coreName, request, solrQuery);
      return this.buildResponse(future,
          new Function<QueryResponse, FieldStatsInfo>() {

            @Override
            public FieldStatsInfo apply(QueryResponse input) {
              // Applied to each entry's response, so the result maps each entry name to the stats
              // for statsName from that entry's own query.
              return input.getFieldStatsInfo().get(statsName);
            }
          });
    } catch (APIException e) {
      throw e;
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "rangefacet/{rangeFieldName}",
      method = RequestMethod.GET)
  public MergedRangeFacets getRangeFacet(
      @PathVariable String packageName, @PathVariable String coreName,
      @PathVariable final String rangeFieldName,
      @ModelAttribute("params") BatchSearchRequest request) {
    try {
      SolrQuery overrideParams = new SolrQuery();
      overrideParams.setRows(1);
      overrideParams.setFacet(true);
      overrideParams.setFacetSort("count");
      overrideParams.setFacetMinCount(1);
      // In the layering done by executeSearch, rows, sort and min count set here take precedence
      // over an entry's own values, while facet.range is appended to any the entry names.
      overrideParams.set("facet.range", rangeFieldName);


      Map<String, Future<QueryResponse>> future =
          executeQuery(packageName, coreName, request, overrideParams);
      Map<String, List<RangeFacet.Count>> response =
          buildResponse(future, new Function<QueryResponse, List<RangeFacet.Count>>() {

            @Override
            public List<RangeFacet.Count> apply(QueryResponse input) {
              RangeFacet facet = SolrUtils.findRangeFacet(
                  input.getFacetRanges(), rangeFieldName);
              // An entry whose response has no range facet for this field contributes a null list
              // under its key, and that null is passed on to MergedRangeFacets.
              if (facet == null) {
                return null;
              }
              return facet.getCounts();
            }
          });

      return new MergedRangeFacets(response);
    } catch (APIException e) {
      throw e;
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  @RequestMapping(value = "**", method = RequestMethod.GET)
  public ResponseEntity<String> batchSearch(@PathVariable String packageName,
      @PathVariable String coreName, HttpServletRequest request,
      @ModelAttribute("params") BatchSearchRequest batchRequest) {
    try {
      // The override of getWriterType below narrows the type to xml or json, so every nested body
      // is in one of the two formats the splicing code handles.
      final ResponseParser responseParser =
          new NoOpResponseParser(getWriterType(request));

      // the handler named after "batch/" ("/cheap" for batch/cheap); none: the core's default
      final String requestHandler = getRequestHandler(request).replaceFirst("^batch", "");

      Function<SolrParams, NamedList<Object>> function =
          new Function<SolrParams, NamedList<Object>>() {

            @Override
            public NamedList<Object> apply(SolrParams input) {
              // Each entry gets its own QueryRequest on a pool thread. Checked Solr errors are
              // rethrown unchecked so the Function can pass them out, and buildResponse later
              // reports their root cause.
              QueryRequest queryRequest = SolrQueryRequest.create(input);
              queryRequest.setPath(requestHandler);
              queryRequest.setResponseParser(responseParser);
              try {
                return getSolrClient(packageName, coreName)
                    .request(queryRequest);
              } catch (SolrServerException | IOException e) {
                throw new RuntimeException(e);
              }
            }
          };

      // No override parameters here, so each entry runs with only its own and the shared
      // parameters.
      Map<String, Future<NamedList<Object>>> future =
          executeSearch(batchRequest, null, function);

      Map<String, String> response = buildResponse(future,
          new Function<NamedList<Object>, String>() {

            @Override
            public String apply(NamedList<Object> input) {
              // NoOpResponseParser leaves the body unparsed, as a string under the "response" key.
              return (String) input.get("response");
            }
          });


      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(getContentType(request));
      StringBuilder responseBuilder = new StringBuilder();

      // getWriterType allows only xml and json, so the content type is one of the two and every
      // else branch here means XML.
      if (headers.getContentType().equals(MediaType.APPLICATION_JSON)) {
        responseBuilder.append("{");
      } else {
        responseBuilder.append("<batch_responses>");
      }
      // The map is a HashMap, so entries appear in no set order. For entries a and b the JSON form
      // is {"a":...,"b":...} and the XML form is
      // <batch_responses><a>...</a><b>...</b></batch_responses>. An empty batch gives {} or an
      // empty root element.
      Iterator<String> keyIterator = response.keySet().iterator();
      while (keyIterator.hasNext()) {
        String key = keyIterator.next();
        String terminator =
            headers.getContentType().equals(MediaType.APPLICATION_JSON) ? ","
                : String.format("</%s>", key);
        String responseString = response.get(key);

        if (headers.getContentType().equals(MediaType.APPLICATION_JSON)) {
          responseBuilder.append(String.format("\"%s\":", key));
        } else {
          responseBuilder.append(String.format("<%s>", key));
          // Drop the XML declaration line of each nested response
          responseString =
              responseString.substring(responseString.indexOf("\n") + 1);
        }
        responseBuilder.append(responseString);

        // A comma goes only between JSON entries, but an XML closing tag is needed after every
        // entry, including the last.
        if (keyIterator.hasNext()
            || headers.getContentType().equals(MediaType.APPLICATION_XML)) {
          responseBuilder.append(terminator);
        }
      }

      if (headers.getContentType().equals(MediaType.APPLICATION_JSON)) {
        responseBuilder.append("}");
      } else {
        responseBuilder.append("</batch_responses>");
      }
      return new ResponseEntity<>(responseBuilder.toString(), headers,
          HttpStatus.OK);
    } catch (APIException e) {
      throw e;
    } catch (Exception e) {
      throw new APIException(e);
    }
  }

  // Any other resolved type, such as one from an unrecognised wt, is replaced by json.
  @Override
  protected String getWriterType(HttpServletRequest request) {
    String type = super.getWriterType(request);
    if (type.equals("xml") || type.equals("json")) {
      return type;
    }
    return "json";
  }

  /**
   * Wait for every future and map its result with the given function.
   */
  private <E, F> Map<String, E> buildResponse(
      Map<String, Future<F>> future,
      Function<F, E> function) {
    Map<String, E> response = new HashMap<>();
    if (MapUtils.isEmpty(future)) {
      return response;
    }

    for (String key : future.keySet()) {
      try {
        // Futures are awaited one at a time, so the loop finishes when the slowest entry does. The
        // first failure throws at once, and the remaining futures are not awaited.
        response.put(key, function.apply(future.get(key).get()));
      } catch (ExecutionException | InterruptedException e) {
        // The cause chain is unwrapped so the reported error is the underlying failure, not the
        // ExecutionException and RuntimeException wrappers.
        throw new APIException(ExceptionUtils.getRootCause(e));
      }
    }
    return response;
  }

  private Map<String, Future<QueryResponse>> executeQuery(
      final String packageName,
      final String coreName,
      BatchSearchRequest request,
      SolrParams overrideParams) {
    Function<SolrParams, QueryResponse> function =
        new Function<SolrParams, QueryResponse>() {

          @Override
          public QueryResponse apply(SolrParams input) {
            try {
              return getSolrClient(packageName, coreName).query(input);
            } catch (SolrServerException | IOException e) {
              throw new RuntimeException(e);
            }
          }
        };
    return executeSearch(request, overrideParams, function);
  }

  /**
   * Submit one search per batch entry to the shared thread pool.
   */
  private <R> Map<String, Future<R>> executeSearch(
      BatchSearchRequest request, SolrParams overrideParams,
      Function<SolrParams, R> function) {
    Map<String, Future<R>> futureMap = new HashMap<>();
    Map<String, SolrParams> solrParams = request.getSolrParams();
    SolrParams commonParams = request.getCommonSolrParams();
    for (String key : solrParams.keySet()) {
      // wrapAppended puts its first argument first. Single-valued lookups take the override, then
      // the entry's value, then the common value; multi-valued lookups return all of them. For
      // rows, an override of 1 beats an entry's rows=20.
      final SolrParams overrided =
          SolrParams.wrapAppended(overrideParams, solrParams.get(key));
      final SolrParams params = SolrParams.wrapAppended(overrided,commonParams);
      Future<R> future = threadpool.submit(new Callable<R>() {

        @Override
        public R call() throws Exception {
          // params is fixed per iteration, so each task sees only its own entry's layered
          // parameters.
          return function.apply(params);
        }
      });
      futureMap.put(key, future);
    }
    return futureMap;
  }

}
