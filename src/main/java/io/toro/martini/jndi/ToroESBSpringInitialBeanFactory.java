/*
 * Configures the Bitronix transaction manager once, before JNDI or the Spring context first needs
 * it, then exposes that manager in both places. getInitialContext and getContext both go through
 * configureTransactionManager; all of these synchronize on the class, and the configured flag
 * keeps the journal settings from being applied twice. getContext builds its context lazily,
 * adding the system properties to its environment and registering the manager bean with shutdown
 * as its destroy method before refreshing.
 */
package io.toro.martini.jndi;

import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.PropertiesView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.jndi.BitronixContext;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * The runtime's JNDI (named as initial context factory in {@code jndi.properties}) and the Spring context that
 * holds the JTA transaction manager, parent of the root context. Both serve the one Bitronix transaction
 * manager: JNDI under {@value #TRANSACTION_MANAGER_JNDI_NAME}, the context as bean
 * {@value #TRANSACTION_MANAGER_BEAN_NAME}. Closing the context shuts the transaction manager down. Its journal
 * lives in {@code <home>/logs}.
 */
public final class ToroESBSpringInitialBeanFactory implements InitialContextFactory {

    public static final String TRANSACTION_MANAGER_JNDI_NAME = "java:comp/TransactionManager";

    public static final String TRANSACTION_MANAGER_BEAN_NAME = "jtaTransactionManager";

    /**
     * Created once by getContext and reused by every later call; read and written only under the
     * class lock.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Set only after configuration succeeds, so if the folder cannot be created, a later call
     * tries again.
     */
    private static boolean configured;

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // Every JNDI initial context triggers this, but only the first successful call does any
        // work.
        configureTransactionManager();
        return new BitronixContext();
    }

    /**
     * The context holding the transaction manager, created and refreshed on the first call.
     */
    public static synchronized ConfigurableApplicationContext getContext() {
        if (context == null) {
            // Runs before refresh invokes the bean supplier below, so the journal file names and
            // the JNDI name are in place when TransactionManagerServices first hands out the
            // manager.
            configureTransactionManager();
            GenericApplicationContext created = new GenericApplicationContext();
            // The system properties join this context's Environment, which its children (the root context and
            // the web contexts) merge into theirs: @Conditional checks such as OAuthSecurityConfig's read them there.
            created.getEnvironment().getPropertySources().addLast(
                    new PropertiesPropertySource("toroProperties", new PropertiesView(SystemPropertiesProvider.get())));
            created.registerBean(TRANSACTION_MANAGER_BEAN_NAME, BitronixTransactionManager.class,
                    TransactionManagerServices::getTransactionManager,
                    definition -> definition.setDestroyMethodName("shutdown"));
            created.refresh();
            // Assigned only after refresh succeeds, so a failed refresh leaves context null and
            // the next call builds it again.
            context = created;
        }
        return context;
    }

    private static synchronized void configureTransactionManager() {
        // A manager that is already running keeps its own configuration, so nothing is changed;
        // configured then stays false, and the check is repeated on later calls.
        if (configured || TransactionManagerServices.isTransactionManagerRunning()) {
            return;
        }
        Path logs = ApplicationUtils.getHomePath().resolve("logs");
        try {
            Files.createDirectories(logs);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create the transaction journal folder " + logs, e);
        }
        Configuration configuration = TransactionManagerServices.getConfiguration();
        configuration.setJndiUserTransactionName(TRANSACTION_MANAGER_JNDI_NAME);
        // Two journal files side by side, e.g. <home>/logs/btm1.tlog and <home>/logs/btm2.tlog.
        configuration.setLogPart1Filename(logs.resolve("btm1.tlog").toString());
        configuration.setLogPart2Filename(logs.resolve("btm2.tlog").toString());
        configured = true;
    }
}
