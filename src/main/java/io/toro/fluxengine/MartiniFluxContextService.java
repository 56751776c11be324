package io.toro.fluxengine;

import io.toro.fluxengine.service.context.FluxContextService;

import java.util.Collection;

/**
 * A <code>FluxContextService</code> with additional methods to retrieve lightweight {@link FluxContext}.
 *
 */
public interface MartiniFluxContextService extends FluxContextService {

  /**
   * Returns a collection of lightweight {@link FluxContext}.
   * @return collection of lightweight {@link FluxContext}.
   */
  Collection<LightweightFluxContext> getLightweightContexts();

  /**
   * Returns a collection of lightweight {@link FluxContext} for the given <code>fluxName</code>.
   * @param fluxName name of the flux service
   * @return collection of lightweight {@link FluxContext} for the given <code>fluxName</code>.
   */
  Collection<LightweightFluxContext> getLightweightContexts(String fluxName);

  /**
   * Returns a lightweight {@link FluxContext} with the given <code>fluxContextId</code>.
   * @param fluxContextId id of the {@link FluxContext}
   * @return a lightweight {@link FluxContext} with the given <code>fluxContextId</code>.
   */
  LightweightFluxContext getLightweightContext(long fluxContextId);
}
