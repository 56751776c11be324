/*
 * A QueryRequest subclass that can report content streams. Its factories build it either from
 * parsed servlet parameters or from a SolrParams set, and attach an empty stream collection when
 * any stream.url, stream.file or stream.body parameter is present.
 */
package io.toro.martini.rest.action.solr;

import io.toro.martini.solr.util.SolrRequestUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

class SolrQueryRequest extends QueryRequest {


  /**
   * Null unless a factory found a stream parameter or setContentStreams was called; the overridden
   * getter returns it unchanged.
   */
  private Collection<ContentStream> contentStreams;

  private static final long serialVersionUID = 5098268777436441900L;

  private SolrQueryRequest() {

  }

  private SolrQueryRequest(SolrParams q, SolrRequest.METHOD method) {
    super(q, method);
  }

  private SolrQueryRequest(SolrParams q) {
    super(q);
  }

  public static SolrQueryRequest create(HttpServletRequest request) {
    SolrQueryRequest query =
        new SolrQueryRequest(SolrRequestUtils.parse(request));
    // Only the presence of a stream parameter matters here; the collection stays empty, so no
    // stream content is added.
    boolean isStreamer = request.getParameter(CommonParams.STREAM_URL) != null
        || request.getParameter(CommonParams.STREAM_FILE) != null
        || request.getParameter(CommonParams.STREAM_BODY) != null
        || request.getParameter(CommonParams.STREAM_URL) != null;
    if (isStreamer) {
      query.setContentStreams(new ArrayList<ContentStream>());
    }
    return query;
  }

  /**
   * Performs the same check as the servlet variant, but on parameters that are already parsed;
   * both search endpoints in this package use this factory.
   */
  public static SolrQueryRequest create(SolrParams params) {
    SolrQueryRequest query = new SolrQueryRequest(params);
    boolean isStreamer = params.get(CommonParams.STREAM_URL) != null
        || params.get(CommonParams.STREAM_FILE) != null
        || params.get(CommonParams.STREAM_BODY) != null
        || params.get(CommonParams.STREAM_URL) != null;
    if (isStreamer) {
      query.setContentStreams(new ArrayList<ContentStream>());
    }
    return query;
  }

  /**
   * @param contentStreams the contentStreams to set
   */
  public void setContentStreams(Collection<ContentStream> contentStreams) {
    this.contentStreams = contentStreams;
  }

  @Override
  public Collection<ContentStream> getContentStreams() {
    return contentStreams;
  }
}
