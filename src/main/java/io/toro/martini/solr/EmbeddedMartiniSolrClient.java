/*
 * Wraps one named core of a container that its factory owns and shares among all the package's
 * clients. start loads the core and proves it opens before marking the client started, and close
 * unloads it only if start succeeded and the container is still up. request sends ordinary
 * requests through an EmbeddedSolrServer on the same container. Requests with a NoOpResponseParser
 * run the handler directly and render the response to text, because EmbeddedSolrServer hands back
 * parsed objects rather than the written response.
 */
package io.toro.martini.solr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.NoOpResponseParser;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.ToroCoreContainer;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.request.SolrRequestInfo;
import org.apache.solr.response.QueryResponseWriter;
import org.apache.solr.response.QueryResponseWriterUtil;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.servlet.SolrRequestParsers;

/**
 * Client of one core in a package's embedded core container. Start registers and opens the core,
 * close unloads it (the index stays). A request whose response parser is a
 * {@link NoOpResponseParser} gets, as over HTTP, the raw text the core's response writer for the
 * parser's writer type produces, under the key "response".
 */
final class EmbeddedMartiniSolrClient extends MartiniSolrClient {

    private static final long serialVersionUID = 2380346532467049151L;
    private static final String DEFAULT_PATH = "/select";

    /**
     * Owned by the factory, which shuts it down; this client only loads and unloads its own core.
     */
    private final ToroCoreContainer coreContainer;
    private final String coreName;
    private final EmbeddedSolrServer server;
    /**
     * Built without configuration and used only to turn parameters and content streams into a
     * SolrQueryRequest.
     */
    private final SolrRequestParsers requestParsers = new SolrRequestParsers(null);
    /**
     * Volatile so isStarted can read it without taking the lock that start and close hold.
     */
    private volatile boolean started;

    EmbeddedMartiniSolrClient(ToroCoreContainer coreContainer, String coreName) {
        this.coreContainer = Objects.requireNonNull(coreContainer, "coreContainer is null");
        this.coreName = Objects.requireNonNull(coreName, "coreName is null");
        // Never closed: closing an EmbeddedSolrServer shuts its whole container down.
        this.server = new EmbeddedSolrServer(coreContainer, coreName);
    }

    @Override
    public String getCoreName() {
        return coreName;
    }

    @Override
    public String getPrefixedCoreName() {
        return coreName;
    }

    @Override
    public synchronized void start() throws SolrException {
        coreContainer.load(coreName);
        // The core is opened and released at once through try-with-resources, which returns its
        // reference count; this only proves that loading produced a usable core.
        try (org.apache.solr.core.SolrCore core = coreContainer.getCore(coreName)) {
            if (core == null) {
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Solr core [" + coreName + "] could not be opened");
            }
        }
        // Set only after the check, so a failed start leaves the client not started and a later
        // close does nothing.
        started = true;
        logger.info("Solr core '{}' started", coreName);
    }

    @Override
    public synchronized void close() throws SolrException {
        // Makes close idempotent: a second call, or a call without a successful start, returns
        // here.
        if (!started) {
            return;
        }
        started = false;
        // Once the factory has shut the container down, its cores are already closed, so there is
        // nothing to unload.
        if (!coreContainer.isShutDown()) {
            coreContainer.unload(coreName);
        }
        logger.info("Solr core '{}' stopped", coreName);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
        // A null collection means this client's own core.
        if (collection == null) {
            collection = coreName;
        }
        if (request.getResponseParser() instanceof NoOpResponseParser) {
            return writeResponse(request, collection, request.getResponseParser().getWriterType());
        }
        // Every other parser goes through the embedded server, which returns the handler's
        // NamedList directly.
        return server.request(request, collection);
    }

    /**
     * Runs the request on the core and renders the response with the writer named by writerType.
     * As with the HTTP client, a path that does not start with "/" means "/select".
     */
    private NamedList<Object> writeResponse(SolrRequest request, String collection, String writerType) throws SolrServerException, IOException {
        String path = request.getPath();
        if (path == null || !path.startsWith("/")) {
            path = DEFAULT_PATH;
        }
        // getCore takes a reference on the core; the try-with-resources releases it on every path
        // out.
        try (org.apache.solr.core.SolrCore core = coreContainer.getCore(collection)) {
            if (core == null) {
                throw new SolrException(SolrException.ErrorCode.NOT_FOUND, "No such core: " + collection);
            }
            SolrRequestHandler handler = core.getRequestHandler(path);
            if (handler == null) {
                throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "unknown handler: " + path);
            }
            ModifiableSolrParams params = new ModifiableSolrParams(request.getParams());
            // Overrides any wt the caller passed, so the writer always matches the writer type of
            // the request's parser, for example "json" gives JSON text.
            params.set(CommonParams.WT, writerType);
            SolrQueryRequest solrRequest = requestParsers.buildRequestFrom(core, params, request.getContentStreams());
            SolrQueryResponse solrResponse = new SolrQueryResponse();
            try {
                // Handlers and components read the current request from this thread-local; the
                // finally block clears it so the calling thread keeps nothing.
                SolrRequestInfo.setRequestInfo(new SolrRequestInfo(solrRequest, solrResponse));
                core.execute(handler, solrRequest, solrResponse);
                // A handler reports failure by storing an exception in the response rather than
                // throwing it, so it is rethrown here before anything is written.
                Exception exception = solrResponse.getException();
                if (exception instanceof SolrException) {
                    throw (SolrException) exception;
                }
                if (exception != null) {
                    throw new SolrServerException(exception);
                }
                // The writer is chosen from the wt parameter set above.
                QueryResponseWriter writer = core.getQueryResponseWriter(solrRequest);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                QueryResponseWriterUtil.writeQueryResponse(out, writer, solrRequest, solrResponse, writer.getContentType(solrRequest, solrResponse));
                NamedList<Object> response = new NamedList<>();
                // The whole rendered response is decoded as UTF-8 and returned under the single
                // key "response".
                response.add("response", new String(out.toByteArray(), StandardCharsets.UTF_8));
                return response;
            } finally {
                // Closing the request releases the resources it holds, such as its searcher,
                // before the request info is cleared.
                solrRequest.close();
                SolrRequestInfo.clearRequestInfo();
            }
        } catch (SolrException | SolrServerException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new SolrServerException(e);
        }
    }
}
