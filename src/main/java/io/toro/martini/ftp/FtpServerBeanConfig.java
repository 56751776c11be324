/*
 * Spring bean definitions that assemble FTP server endpoint support: a session tracker factory, a
 * user manager factory, two ftplet factories, and the deferred trigger factory that receives them.
 * The trigger factory reads passive-mode settings and the root directory from ToroProperties,
 * creates that directory before returning, and attaches the connection settings and ftplet
 * factories. The ftplet list built here is the one injected into the trigger factory bean.
 */
package io.toro.martini.ftp;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.toro.martini.endpoint.ContextModifyingDeferredTriggerFactory;
import io.toro.martini.endpoint.DeferredTriggerFactory;
import io.toro.martini.endpoint.FtpServerEndpoint;
import io.toro.martini.endpoint.MultipartFileInsertingContextOperator;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.tracker.TrackerFactory;
import io.toro.martini.tracker.TrackerRepository;
import io.toro.properties.ToroProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class FtpServerBeanConfig {
  private static final Logger logger = LoggerFactory.getLogger(FtpServerBeanConfig.class);

  @Bean
  TrackerFactory ftpSessionTrackerFactory(final TrackerRepository trackerRepository) {
    return new FtpSessionTrackerFactory(trackerRepository);
  }

  @Bean
  UserManagerFactory martiniUserManagerFactory() {
    return new MartiniFtpUserManagerFactory();
  }

  @Bean
  List<FtpletFactory> ftpletFactories(final TrackerFactory trackerFactory) {
    // Sized for the two factories added below, in order: tracker first, then service invocation.
    final List<FtpletFactory> factories = new ArrayList<>(2);
    factories.add(new TrackerFtpletFactory(trackerFactory));
    // A cached pool creates threads on demand, named ftpserver-endpoint-0, -1 and so on; one pool
    // is shared by everything the service-invoking factory produces.
    final ExecutorService serviceExecutorService = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setNameFormat("ftpserver-endpoint-%d").build());
    factories.add(new ServiceInvokingFtpletFactory(serviceExecutorService));
    return factories;
  }

  @Bean
  DeferredTriggerFactory<FtpServerEndpoint, ?> ftpServerEndpointDeferredTriggerFactory(
      final MartiniPackageProvider packageManager,
      final ToroProperties systemProperties,
      final UserManagerFactory userManagerFactory,
      final List<FtpletFactory> ftpletFactories) throws IOException {

    final ConnectionConfigFactory ccFactory = new ConnectionConfigFactory();
    // Anonymous logins are allowed; a failed login waits 500 milliseconds and two failures end the
    // connection's attempts.
    ccFactory.setAnonymousLoginEnabled(true);
    ccFactory.setLoginFailureDelay(500);
    ccFactory.setMaxLoginFailures(2);

    final String passivePort = systemProperties.getString("ftp.passive.port");
    final String passiveAddress = systemProperties.getString("ftp.passive.address");

    final DataConnectionConfigurationFactory dcFactory = new DataConnectionConfigurationFactory();
    dcFactory.setPassivePorts(passivePort);
    dcFactory.setPassiveExternalAddress(passiveAddress);

    String rootDir = systemProperties.getString("ftp.rootDir");
    // With no configured root, a temp dir of /tmp gives /tmp/ftproot.
    if (Strings.isNullOrEmpty(rootDir)) {
      rootDir = System.getProperty("java.io.tmpdir") + File.separator + "ftproot";
    }
    final Path root = Paths.get(rootDir);
    // Creates any missing parents and does nothing if the directory exists; an IOException here
    // fails creation of this bean.
    Files.createDirectories(root);
    logger.debug("Using '{}' as root directory for ftp server", root);

    // Wrap the factory so that uploaded files are inserted into the
    // trigger context as multipart files.
    final FtpServerDeferredTriggerFactory factory =
        new FtpServerDeferredTriggerFactory(root, packageManager, userManagerFactory);
    factory.setFtpletFactories(ftpletFactories);
    factory.setConnectionConfigFactory(ccFactory);
    factory.setDataConnectionConfigurationFactory(dcFactory);
    return new ContextModifyingDeferredTriggerFactory<>(
        factory, new MultipartFileInsertingContextOperator());
  }
}
