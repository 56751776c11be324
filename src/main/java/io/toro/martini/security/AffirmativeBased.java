/*
 * Makes access decisions by polling only the voters that support the secured object's class, and
 * returns at the first grant. If no voter grants, any denial raises AccessDeniedException. If
 * every supporting voter abstained, or no voter supports the class, the inherited
 * allow-if-all-abstain setting decides.
 */
package io.toro.martini.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AbstractAccessDecisionManager;
import org.springframework.security.core.Authentication;

/**
 * Grants access as soon as one voter grants it, like Spring's {@code AffirmativeBased}, but one decision manager
 * serves several kinds of secured object (web requests, service handlers, request-mapping handler methods): a
 * voter only votes on the objects it supports, and the manager supports an object class when any voter does.
 */
public class AffirmativeBased extends AbstractAccessDecisionManager {

    public AffirmativeBased(List<AccessDecisionVoter<?>> decisionVoters) {
        super(decisionVoters);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes)
            throws AccessDeniedException {
        int deny = 0;
        for (AccessDecisionVoter voter : getDecisionVoters()) {
            // Skipped voters neither grant nor deny, so they count the same as abstaining.
            if (!voter.supports(object.getClass())) {
                continue;
            }
            int result = voter.vote(authentication, object, configAttributes);
            if (result == AccessDecisionVoter.ACCESS_GRANTED) {
                // The first grant wins, even if an earlier voter denied.
                return;
            }
            if (result == AccessDecisionVoter.ACCESS_DENIED) {
                deny++;
            }
        }
        // For example, the votes deny, abstain, abstain give one denial, and access is refused.
        if (deny > 0) {
            throw new AccessDeniedException(messages.getMessage("AbstractAccessDecisionManager.accessDenied", "Access is denied"));
        }
        // Reached only when no voter granted or denied. The inherited check throws unless
        // allow-if-all-abstain is set.
        checkAllowIfAllAbstainDecisions();
    }

    @Override
    public boolean supports(Class<?> clazz) {
        for (AccessDecisionVoter<?> voter : getDecisionVoters()) {
            if (voter.supports(clazz)) {
                return true;
            }
        }
        return false;
    }
}
