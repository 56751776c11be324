/*
 * Forwards platform events to one message topic for the UI, reshaping each kind before sending.
 * handle picks a path by event type: file events are pooled per action in a concurrent set
 * multimap and sent as one merged event when the debouncer for that action fires. Compilation
 * events get relative paths, and endpoint and database events get their passwords masked;
 * everything else goes out unchanged through handleDefault. The package lifecycle and package
 * config callbacks build their own events from the current member and the package name. All sends
 * carry the TIME_TO_LIVE quality-of-service post processor.
 */
package io.toro.martini.event;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import io.toro.marketplace.security.Tokens;
import io.toro.martini.common.OrderedDebouncer;
import io.toro.martini.database.CassandraDatabase;
import io.toro.martini.database.Database;
import io.toro.martini.database.JdbcDatabase;
import io.toro.martini.database.MongoDbDatabase;
import io.toro.martini.database.RedisDatabase;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.endpoint.EndpointImpl;
import io.toro.martini.fs.FileInfo;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.PackageConfig;
import io.toro.martini.ipackage.PackageConfigEventListener;
import io.toro.martini.ipackage.PackageConfigEventType;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.jms.QosJmsMessagePostProcessor;
import io.toro.martini.messaging.MessagePostProcessorAggregator;
import io.toro.martini.messaging.ThreadIdStripeMessagePostProcessor;
import io.toro.martini.util.ApplicationUtils;
import io.toro.martini.web.function.MemberToMember;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.core.MessageSendingOperations;

/**
 * Publishes {@linkplain MartiniEvent martini events} to the UI via
 * web sockets in real-time.
 */
public class MartiniEventWebSocketPublisher implements MartiniEventListener,
    PackageLifeCycleListener, PackageConfigEventListener {

  /**
   * Passed to every QosJmsMessagePostProcessor, on both the debounced file path and handleDefault.
   */
  private static final long TIME_TO_LIVE = 30_000L;
  private static final String DESTINATION = "/topic/io/toro/martini/events";

  private final MessageSendingOperations<String> messenger;
  private final OrderedDebouncer fileEventDebouncer;
  /**
   * Keyed by the string form of a file event's action; set values mean an event equal to one
   * already pooled for that action is kept only once.
   */
  private final Multimap<String, FileEvent> collectedFileEvents;
  private final RelativePathConverter relativePathConverter;

  /**
   * Collects multiple file events into a single one, collecting
   * over events from the same action.
   */
  private class FileEventCollector implements Function<Collection<FileEvent>, FileEvent> {
    /**
     * Supplies every field of the merged event except its file list.
     */
    private FileEvent baseEvent;

    FileEventCollector(final FileEvent baseEvent) {
      this.baseEvent = baseEvent;
    }

    @Override
    public FileEvent apply(final Collection<FileEvent> fileEvents) {
      Preconditions.checkArgument(fileEvents != null && fileEvents.size() > 0,
          "File events to collect cannot be null or empty");

      // Only the files are replaced, e.g. three pooled CREATE events with one file each become one
      // event with three files and all other fields taken from baseEvent.
      final FileEvent.Builder eventBuilder = this.baseEvent.toBuilder();
      final List<FileInfo> fileInfos = fileEvents
          .stream()
          .flatMap(e -> e.files().stream())
          .collect(Collectors.toList());
      eventBuilder.files(fileInfos);
      return eventBuilder.build();
    }
  }

  /**
   * Converts absolute paths to relative with respect to {@code MARTINI_HOME/packages}
   * if the path is a package file or to {@code MARTINI_HOME} otherwise.
   */
  private class RelativePathConverter implements Function<Path, Path> {
    /**
     * Both roots are resolved once, when the publisher builds its converter, not on each call.
     */
    private final Path packageHome = ApplicationUtils.getPackageHomePath();
    private final Path home = ApplicationUtils.getHomePath();

    @Override
    public Path apply(Path path) {
      final Path absolutePath = path.toAbsolutePath();
      // Path.startsWith compares whole name elements, so a sibling directory whose name merely
      // begins with the same characters falls to the home branch.
      if (absolutePath.startsWith(this.packageHome)) {
        return this.packageHome.relativize(absolutePath);
      } else {
        // A path outside home comes back with leading ".." elements.
        return this.home.relativize(absolutePath);
      }
    }
  }

  /**
   * Read on every lifecycle event with an exception and passed to ExceptionMessage.create as its
   * limit; setMaxStackTrace swaps the supplier.
   */
  private IntSupplier maxStackTrace = () -> 10;

  // For Testing only.
  @VisibleForTesting
  Multimap<String, FileEvent> getCollectedFileEvents() {
    return this.collectedFileEvents;
  }

  @Autowired
  MartiniEventWebSocketPublisher(
      final MessageSendingOperations<String> messenger,
      final int debounceThreshold,
      final int debounceWaitTime,
      final int debounceInterval) {
    this.messenger = messenger;
    // All three debounce settings are read as milliseconds.
    this.fileEventDebouncer = OrderedDebouncer.create(
        debounceThreshold, debounceWaitTime, debounceInterval, TimeUnit.MILLISECONDS);

    this.collectedFileEvents = Multimaps
        .newSetMultimap(new ConcurrentHashMap<>(), Sets::newConcurrentHashSet);

    this.relativePathConverter = new RelativePathConverter();
  }

  public void setMaxStackTrace(IntSupplier maxStackTrace) {
    this.maxStackTrace = maxStackTrace;
  }

  @Override
  public void handle(MartiniEvent event) {
    // A PackageLifecycleEvent reaching handle is dropped; after sends those directly through
    // handleDefault.
    if (event instanceof FileEvent) {
      this.handleFileEvent((FileEvent) event);
    } else if (event instanceof CompilationEvent) {
      this.handleCompilationEvent((CompilationEvent) event);
    } else if (event instanceof EndpointEvent) {
      this.handleEndpointEvent((EndpointEvent) event);
    } else if (event instanceof DatabaseEvent) {
      this.handleDatabaseEvent((DatabaseEvent) event);
    } else if (!(event instanceof PackageLifecycleEvent)) {
      this.handleDefault(event);
    }
  }

  private void handleFileEvent(final FileEvent event) {
    final String key = event.action().toString();
    // Stored before debouncing so the flush that eventually runs sees this event in the pool.
    this.collectedFileEvents.put(key, event);

    // Each call for the same action key feeds one debounced task; when it runs it merges
    // everything pooled under the key so far.
    this.fileEventDebouncer.debounce(key, () -> {
      final Collection<FileEvent> collectedEvents = this.collectedFileEvents.get(key);

      final FileEvent collected;
      // The pool can be empty when an earlier flush already cleared the key; the captured event is
      // then sent alone.
      if (!collectedEvents.isEmpty()) {
        collected = new FileEventCollector(event).apply(collectedEvents);
      } else {
        collected = event;
      }

      // Convert absolute file paths into relative upon sending to the UI.
      final List<FileInfo> relativePaths = collected.files().stream()
          .map(f -> f.toBuilder().path(this.relativePathConverter.apply(f.path())).build())
          .collect(Collectors.toList());

      // Unlike handleDefault, file events get only the QoS post processor, without the thread-id
      // stripe.
      this.messenger.convertAndSend(
          DESTINATION,
          collected.toBuilder().files(relativePaths).build(),
          new QosJmsMessagePostProcessor(TIME_TO_LIVE));
      // Clearing after the send makes the next event for this action start a new batch.
      this.collectedFileEvents.removeAll(key);
    });
  }

  private void handleCompilationEvent(final CompilationEvent event) {
    final Path relativePath = this.relativePathConverter.apply(event.file());
    this.handleDefault(event.toBuilder().file(relativePath).build());
  }

  private void handleEndpointEvent(final EndpointEvent event) {
    final Endpoint endpoint = event.endpoint();
    final Map<String, String> copy = new HashMap<>(endpoint.properties());
    // replace only touches keys that exist, so an endpoint without a password gains no "password"
    // entry.
    copy.replace("password", "<omitted>");
    copy.replace("reply-password", "<omitted>");

    // The masked copy is built with the source endpoint's own type.
    final Endpoint modified = EndpointImpl.builder(endpoint)
        .properties(Collections.unmodifiableMap(copy))
        .build(endpoint.type());
    this.handleDefault(event.toBuilder().endpoint(modified).build());
  }

  private void handleDatabaseEvent(final DatabaseEvent event) {
    Database database = event.database();
    // Cassandra is masked only when it has credentials; JDBC and MongoDB always have their
    // password replaced.
    if (database instanceof CassandraDatabase) {
      final CassandraDatabase cassandraDatabase = (CassandraDatabase) database;
      if (cassandraDatabase.credentials() != null) {
        CassandraDatabase.Credentials credentials = cassandraDatabase.credentials();
        database = cassandraDatabase.toBuilder()
            .credentials(credentials.toBuilder()
                .password("<omitted>")
                .build()).build();
      }
    } else if (database instanceof JdbcDatabase) {
      database = ((JdbcDatabase) database).toBuilder()
          .password("<omitted>")
          .build();
    } else if (database instanceof MongoDbDatabase) {
      database = ((MongoDbDatabase) database).toBuilder()
          .password("<omitted>")
          .build();
    } else if (database instanceof RedisDatabase) {
      final RedisDatabase redisDatabase = (RedisDatabase) database;
      RedisDatabase.Builder builder = redisDatabase.toBuilder();
      final RedisDatabase.ClientOptions clientOptions = redisDatabase.clientOptions();
      if (clientOptions != null
          && clientOptions.sslOptions() != null) {
        RedisDatabase.SslOptions sslOptions = clientOptions.sslOptions();
        // Redis SSL store passwords are masked only when set and non-empty, while the main Redis
        // password is always replaced.
        if (sslOptions.keystorePassword() != null
            && !sslOptions.keystorePassword().isEmpty()) {
          sslOptions = sslOptions.toBuilder()
              .keystorePassword("<omitted>").build();
        }
        if (sslOptions.truststorePassword() != null
            && !sslOptions.truststorePassword().isEmpty()) {
          sslOptions = sslOptions.toBuilder()
              .truststorePassword("<omitted>").build();
        }
        builder.clientOptions(clientOptions.toBuilder()
            .sslOptions(sslOptions).build());
      }
      database = builder.password("<omitted>").build();
    } else {
      // Database types not listed above are sent unmodified.
      this.handleDefault(event);
      return;
    }
    this.handleDefault(event.toBuilder().database(database).build());
  }

  private void handleDefault(final MartiniEvent event) {
    // Every non-file event gets the thread-id stripe and the TIME_TO_LIVE processor together.
    messenger.convertAndSend(
        DESTINATION,
        event,
        MessagePostProcessorAggregator.aggregate(new ThreadIdStripeMessagePostProcessor(),
            new QosJmsMessagePostProcessor(TIME_TO_LIVE)));
  }

  @Override
  public boolean supports(MartiniEvent martiniEvent) {
    // Accepts every event; all filtering happens inside handle.
    return true;
  }

  @Override
  public void after(
      MartiniPackage martiniPackage,
      PackageLifecycleEventType event,
      Throwable ex,
      PackageLifecyleErrorConsumer errorConsumer) {

    final PackageLifecycleEvent.Builder eventBuilder
        = PackageLifecycleEvent.builder()
        .member(Tokens.getMember().map(new MemberToMember()).orElse(null))
        .packageName(martiniPackage.getName())
        .event(event);
    if (ex != null) {
      // Exception details are attached only when the lifecycle step failed.
      eventBuilder.exception(ExceptionMessage.create(ex, this.maxStackTrace.getAsInt()));
    }
    this.handleDefault(eventBuilder.build());
  }

  @Override
  public void before(
      MartiniPackage martiniPackage,
      PackageLifecycleEventType event,
      PackageLifecyleErrorConsumer errorConsumer) {
    // Ignored.
  }

  @Override
  public void onEvent(PackageConfigEventType event, PackageConfig config) {
    final PackageConfigEvent configurationEvent =
        PackageConfigEvent.builder()
            .member(Tokens.getMember().map(new MemberToMember()).orElse(null))
            .packageName(config.getName())
            .event(event)
            .build();
    // Sent through handle rather than handleDefault, so the type dispatch above applies.
    this.handle(configurationEvent);
  }
}
