/*
 * Wraps a flux context service so that context reads and tag changes run with the owning package
 * bound to the current thread, and adds lightweight context views read straight through Hibernate.
 * The lightweight queries return a context's scalar columns once per attribute row, and
 * processResult folds those rows back into one object per id. The package name lives in the
 * "$fluxPackageName" attribute. Per-context calls read it through getLightweightContext, bind the
 * loaded package with MartiniPackageSetter, call the delegate, and unbind in a finally block.
 * Listing across packages instead loops over every loaded package and filters by that attribute.
 */
package io.toro.fluxengine;

import com.google.common.collect.ImmutableList;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.exception.FluxNotFoundException;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.service.context.FluxContextService;
import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DefaultFluxContextService extends DelegatingFluxContextService implements MartiniFluxContextService {

    private final SessionFactory sessionFactory;
    private final MartiniPackageProvider packageProvider;

    /**
     * sessionFactory is required, but packageProvider is stored unchecked even though the package
     * lookups dereference it.
     */
    DefaultFluxContextService(FluxContextService delegate, SessionFactory sessionFactory, MartiniPackageProvider packageProvider) {
        super(delegate);
        this.sessionFactory = Objects.requireNonNull(sessionFactory);
        this.packageProvider = packageProvider;
    }

    @Override
    public Collection<LightweightFluxContext> getLightweightContexts() {
        // Each call opens and closes its own session, and the results are built from plain row
        // values rather than managed entities.
        try (Session session = this.sessionFactory.openSession()) {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Object[]> query = builder.createQuery(Object[].class);
            Root<FluxContext> contextRoot = query.from(FluxContext.class);
            selectLightweightContexts(contextRoot, query);

            List<Object[]> resultList = session.createQuery(query).getResultList();
            return processResult(resultList);
        }
    }

    @Override
    public Collection<LightweightFluxContext> getLightweightContexts(String name) {
        try (Session session = this.sessionFactory.openSession()) {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Object[]> query = builder.createQuery(Object[].class);
            Root<FluxContext> contextRoot = query.from(FluxContext.class);
            // Because the attributes join is a left join, a context with no attributes still
            // yields one row and so still matches the name.
            selectLightweightContexts(contextRoot, query)
                    .where(builder.equal(contextRoot.get("fluxName"), name));

            List<Object[]> resultList = session.createQuery(query).getResultList();
            return processResult(resultList);
        }
    }

    @Override
    public LightweightFluxContext getLightweightContext(long contextId) {
        try (Session session = this.sessionFactory.openSession()) {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Object[]> query = builder.createQuery(Object[].class);
            Root<FluxContext> contextRoot = query.from(FluxContext.class);
            // At most one context matches the id, but it can span several rows, one per attribute.
            selectLightweightContexts(contextRoot, query)
                    .where(builder.equal(contextRoot.get("id"), contextId));

            List<Object[]> resultList = session.createQuery(query).getResultList();
            List<LightweightFluxContext> contexts = processResult(resultList);
            // No row means there is no context with that id, and this is reported as
            // FluxNotFoundException rather than null.
            if (contexts.isEmpty()) {
                throw new FluxNotFoundException(contextId);
            }
            return contexts.get(0);
        }
    }

    @Override
    public List<FluxContext> getAllFluxContexts(String currentState, String startState, Set<String> tags, Long nextRun, FluxStatus status, String fluxName, Map<String, String> attributes, Integer page, Integer limit) {
        final ImmutableList.Builder<FluxContext> contexts = ImmutableList.builder();
        // page and limit apply to each package's query separately, so with three packages and
        // limit 10 up to 30 contexts can come back, grouped by package in provider order.
        for (MartiniPackage pckg : packageProvider.getLoadedPackages()) {
            try {
                GroovyMethods.MartiniPackageSetter.setPackage(pckg);
                // Copies the caller's filter so the package name can be added without changing it;
                // attributes must be non-null, because the HashMap copy constructor throws on
                // null.
                final Map<String, String> packageAttributes = new HashMap<>(attributes);
                packageAttributes.put("$fluxPackageName", pckg.getName());
                final List<FluxContext> packageContexts = super.getAllFluxContexts(currentState, startState, tags, nextRun, status, fluxName, packageAttributes, page, limit);
                contexts.addAll(packageContexts);
            } finally {
                // Unbinding in finally keeps a failure in one package from leaving that package
                // bound on the thread.
                GroovyMethods.MartiniPackageSetter.removePackage();
            }
        }
        return contexts.build();
    }

    @Override
    public FluxContext getFluxContext(long contextId) {
        // This lookup runs before the try, so an unknown id throws FluxNotFoundException before
        // any package is bound.
        final LightweightFluxContext lightweightContext = getLightweightContext(contextId);
        final String packageName = (String) lightweightContext.getAttributes().get("$fluxPackageName");
        try {
            // A context without the package attribute is fetched with no package bound, and
            // removePackage in finally still runs.
            if (packageName != null) {
                final MartiniPackage pckg = packageProvider.getLoadedPackage(packageName);
                GroovyMethods.MartiniPackageSetter.setPackage(pckg);
            }
            return super.getFluxContext(contextId);
        } finally {
            GroovyMethods.MartiniPackageSetter.removePackage();
        }
    }

    /**
     * Asks the delegate for each matching lightweight context's full context, under that context's
     * package. No match returns an empty list without calling the delegate.
     */
    @Override
    public List<FluxContext> getAllFluxContextsWithName(String name) {
        final Collection<LightweightFluxContext> lightweightContexts = getLightweightContexts(name);
        final ImmutableList.Builder<FluxContext> contexts = ImmutableList.builder();
        for (LightweightFluxContext lightweightContext : lightweightContexts) {
            final String packageName = (String) lightweightContext.getAttributes().get("$fluxPackageName");
            try {
                if (packageName != null) {
                    final MartiniPackage pckg = packageProvider.getLoadedPackage(packageName);
                    GroovyMethods.MartiniPackageSetter.setPackage(pckg);
                }

                // Refetches each match by id through the delegate, so this costs one delegate call
                // per matching context.
                contexts.add(super.getFluxContext(lightweightContext.getId()));
            } finally {
                GroovyMethods.MartiniPackageSetter.removePackage();
            }
        }
        return contexts.build();
    }

    @Override
    public Set<String> addTags(long contextId, Set<String> tags) {
        // Same bind, delegate, unbind sequence as getFluxContext, so the tag change runs under the
        // context's package.
        final LightweightFluxContext lightweightContext = getLightweightContext(contextId);
        final String packageName = (String) lightweightContext.getAttributes().get("$fluxPackageName");
        try {
            if (packageName != null) {
                final MartiniPackage pckg = packageProvider.getLoadedPackage(packageName);
                GroovyMethods.MartiniPackageSetter.setPackage(pckg);
            }
            return super.addTags(contextId, tags);
        } finally {
            GroovyMethods.MartiniPackageSetter.removePackage();
        }
    }

    @Override
    public Set<String> removeTags(long contextId, Set<String> tags) {
        // Mirror of addTags for removal, with the same lookup and not-found behaviour.
        final LightweightFluxContext lightweightContext = getLightweightContext(contextId);
        final String packageName = (String) lightweightContext.getAttributes().get("$fluxPackageName");
        try {
            if (packageName != null) {
                final MartiniPackage pckg = packageProvider.getLoadedPackage(packageName);
                GroovyMethods.MartiniPackageSetter.setPackage(pckg);
            }
            return super.removeTags(contextId, tags);
        } finally {
            GroovyMethods.MartiniPackageSetter.removePackage();
        }
    }

    /**
     * The first row seen for an id builds the context from indices 3 to 7, and each row adds its
     * attribute. E.g. rows (1,a,x,..), (1,b,y,..), (2,null,null,..) give context 1 with {a=x, b=y}
     * and context 2 with no attributes. Keying a HashMap by id means the returned order need not
     * follow the query order.
     */
    private List<LightweightFluxContext> processResult(List<Object[]> resultList) {
        Map<Long, LightweightFluxContext> contexts = new HashMap<>();
        for (Object[] result : resultList) {
            long id = (long) result[0];
            Object attributeKey = result[1];
            Object attributeValue = result[2];

            if (contexts.containsKey(id)) {
                addAttribute(contexts.get(id), attributeKey, attributeValue);
            } else {
                String fluxName = result[3] == null ? null : result[3].toString();
                // debugged and nextRun are unboxed, so their columns must be non-null in every
                // row.
                boolean debugged = (boolean) result[4];
                FluxStatus status = result[5] != null ? FluxStatus.fromString(result[5].toString()) : null;
                String currentState = result[6] != null ? result[6].toString() : null;
                long nextRun = (long) result[7];

                LightweightFluxContext lightContext = new LightweightFluxContext(id, fluxName, new HashMap<>(), debugged, status, currentState, nextRun);
                addAttribute(lightContext, attributeKey, attributeValue);
                contexts.put(id, lightContext);
            }
        }

        return new ArrayList<>(contexts.values());
    }

    private void addAttribute(LightweightFluxContext context, Object key, Object value) {
        // A null key comes from the left join on a context with no attributes and is skipped,
        // leaving the map empty; a null value is stored as null.
        if (key == null || context == null) {
            return;
        }

        String valueString = value != null ? value.toString() : null;
        context.getAttributes().put(key.toString(), valueString);
    }

    private CriteriaQuery<Object[]> selectLightweightContexts(Root<FluxContext> contextRoot, CriteriaQuery<Object[]> query) {
        // The select order fixes the array indices that processResult reads: 0 id, 1 attribute
        // key, 2 attribute value, 3 name, 4 debugged, 5 status, 6 current state, 7 next run.
        // Reordering the select here means changing those reads to match.
        MapJoin<Object, Object, Object> attributesJoin = contextRoot.joinMap("attributes", JoinType.LEFT);
        return query.multiselect(
                contextRoot.get("id"), attributesJoin.key(), attributesJoin.value(),
                contextRoot.get("fluxName"), contextRoot.get("debugged"), contextRoot.get("status"),
                contextRoot.get("currentState"), contextRoot.get("nextRun"));
    }
}
