/*
 * Keeps local copies of a city and a country GeoIP2 database up to date and answers address
 * lookups from them. afterPropertiesSet checks the four source URIs and fills in default file
 * paths under the application home. initialize then downloads each gzipped file unless its MD5
 * matches the remote checksum, holding a lock so only one refresh runs at a time, and recomputes
 * the ready flag afterwards. Lookups read that flag without locking and open a DatabaseReader
 * through a two-entry cache keyed by file path. Any lookup failure gives an empty Optional, and an
 * I/O failure also recomputes the flag.
 */
package io.toro.martini.geoip;

import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.api.client.util.Throwables;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;

import io.toro.martini.util.ApplicationUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * A service which downloads the latest GeoIP data set
 * ( {@link DatabaseReader} binary ) from Maxmind and caches it locally.
 * IP to city resolution provided by the in-memory database that this
 * service creates.
 *
 */
public class MaxmindGeoIpService implements InitializingBean {

  /**
   * Cache writer whose only work is to close a DatabaseReader when the cache removes it, whether
   * by expiry, size eviction or invalidation.
   */
  private static class SyncRemovalListener
      implements CacheWriter<Path, DatabaseReader> {

    /**
     * Nothing to do on insert, because readers only enter the cache through the loader.
     */
    @Override
    public void write(@Nonnull Path key, @Nonnull DatabaseReader value) {

    }

    @Override
    public void delete(
        @Nonnull Path key, DatabaseReader reader,
        @Nonnull RemovalCause cause) {
      // A close failure is only logged, so removal of the entry still completes.
      try {
        Objects.requireNonNull(reader).close();
      } catch (IOException e) {
        logger.warn("Unable to close database reader for '{}'", key, e);
      }
    }
  }

  private static final Logger logger =
      LoggerFactory.getLogger(MaxmindGeoIpService.class);

  /**
   * Gzip-compressed city source. Its checksum URI is fetched first to decide whether this needs
   * downloading, and the setter can replace it before afterPropertiesSet.
   */
  private URI cityMmdb =
      URI.create("http://geolite.maxmind.com/download/geoip/database/GeoLite2-City.mmdb.gz");

  private URI cityMmdbMd5 =
      URI.create("http://geolite.maxmind.com/download/geoip/database/GeoLite2-City.md5");

  private URI countryMmdb =
      URI.create("http://geolite.maxmind.com/download/geoip/database/GeoLite2-Country.mmdb.gz");

  private URI countryMmdbMd5 =
      URI.create("http://geolite.maxmind.com/download/geoip/database/GeoLite2-Country.md5");

  /**
   * Serialises initialize so that two refreshes never write the same destination files at the same
   * time.
   */
  private final ReentrantLock lock = new ReentrantLock();

  private final OkHttpClient httpClient;

  /**
   * Holds at most two readers, one per database path, and drops one after ten idle minutes. A
   * reader is built from a stream, so it keeps serving the data it was built from until it is
   * evicted and reloaded from the file that replaced it.
   */
  private final LoadingCache<Path, DatabaseReader> readerCache =
      Caffeine.newBuilder()
          .maximumSize(2)
          .expireAfterAccess(10, TimeUnit.MINUTES)
          .writer(new SyncRemovalListener())
          .build(this::load);

  /**
   * True while at least one database file exists on disk. Lookups return empty while it is false.
   */
  private final AtomicBoolean isInitialized;

  /**
   * The location of the local Country database.
   */
  private Path countryDatabase;

  /**
   * The location of the local City database.
   */
  private Path cityDatabase;


  /**
   * Builds the HTTP client once. With debug enabled, every request and response body is logged,
   * including the database downloads.
   */
  public MaxmindGeoIpService() {
    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

    if (ApplicationUtils.debugEnabled()) {
      httpClientBuilder = httpClientBuilder.addInterceptor(
          new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
    }

    this.httpClient = httpClientBuilder.build();
    this.isInitialized = new AtomicBoolean(false);
  }

  public void setCityDatabase(Path cityDatabase) {
    this.cityDatabase = cityDatabase;
  }

  public void setCountryDatabase(Path countryDatabase) {
    this.countryDatabase = countryDatabase;
  }

  public void setCityMmdb(URI cityMmdb) {
    this.cityMmdb = cityMmdb;
  }

  public void setCityMmdbMd5(URI cityMmdbMd5) {
    this.cityMmdbMd5 = cityMmdbMd5;
  }

  public void setCountryMmdb(URI countryMmdb) {
    this.countryMmdb = countryMmdb;
  }

  public void setCountryMmdbMd5(URI countryMmdbMd5) {
    this.countryMmdbMd5 = countryMmdbMd5;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Startup fails if any source URI was set to null through its setter.
    Preconditions.checkState(cityMmdb != null, "null city mmdb");
    Preconditions.checkState(cityMmdbMd5 != null, "null city mmdb md5");
    Preconditions.checkState(countryMmdb != null, "null country mmdb");
    Preconditions.checkState(countryMmdbMd5 != null, "null country mmdb md5");

    // The default paths keep the .gz name because the files are stored compressed and only
    // unpacked by load.
    if (countryDatabase == null)
      countryDatabase =
          ApplicationUtils.getHomePath().resolve(
              Paths.get("data", "geoip", "GeoIP2-Country.mmdb.gz"));

    if (cityDatabase == null)
      cityDatabase =
          ApplicationUtils.getHomePath().resolve(
              Paths.get("data", "geoip", "GeoIP2-City.mmdb.gz"));
  }

  /**
   * Returns empty until initialize has found a database file, and also for any lookup failure such
   * as an address missing from the database. Only an I/O failure re-checks the files.
   */
  public Optional<CityResponse> getCity(InetAddress address) {
    if (!isInitialized()) {
      return Optional.empty();
    }

    try {
      DatabaseReader reader = readerCache.get(cityDatabase);
      if (reader == null) {
        return Optional.empty();
      }

      return Optional.ofNullable(reader.city(address));
    } catch (IOException ex) {
      logger.debug("Unable to fetch city for ip {} due to i/o exception",
          address, ex);
      // Re-derives the flag from the files, so a deleted database turns lookups off instead of
      // failing on every call.
      expireIsInitialized();

      return Optional.empty();
    } catch (Exception ex) {
      logger.trace("Unable to fetch city for ip {}", address, ex);

      return Optional.empty();
    }
  }

  /**
   * Follows the same flow as getCity, but against the country file.
   */
  public Optional<CountryResponse> getCountry(InetAddress address) {
    if (!isInitialized()) {
      return Optional.empty();
    }

    try {
      DatabaseReader reader = readerCache.get(countryDatabase);
      if (reader == null) {
        return Optional.empty();
      }

      return Optional.ofNullable(reader.country(address));
    } catch (IOException ex) {
      logger.debug("Unable to fetch city for ip {} due to i/o exception",
          address, ex);
      expireIsInitialized();

      return Optional.empty();
    } catch (Exception ex) {
      logger.trace("Unable to fetch country for ip {}", address, ex);

      return Optional.empty();
    }
  }

  public boolean isInitialized() {
    // Not behind the download lock: a database is replaced whole, so lookups go on meanwhile
    return isInitialized.get();
  }

  /**
   * Runs the city download and then the country download while holding the lock. When both fail,
   * the city's exception is the one rethrown, wrapped unchecked by propagate. The flag is
   * recomputed in finally, so it reflects whatever files exist even after a failure.
   */
  public void initialize() {
    lock.lock();
    Throwable last = null;

    try {
      try {
        downloadCityDatabase();
      } catch (IOException e) {
        last = e;
      }

      try {
        downloadCountryDatabase();
      } catch (IOException e) {
        // a failed country download is only reported when the city
        // download failed as well
        if (last != null) {
          throw Throwables.propagate(last);
        }
      }
    } finally {
      lock.unlock();

      expireIsInitialized();
    }
  }

  /**
   * Example: with the city file present and the country file missing, the result is true, so
   * getCountry still proceeds and returns empty on each call. When either path is null, the result
   * is false regardless of which files exist.
   */
  private void expireIsInitialized() {
    if (cityDatabase == null || countryDatabase == null) {
      isInitialized.set(false);
    } else {
      isInitialized.set(Files.isRegularFile(cityDatabase) ||
          Files.isRegularFile(countryDatabase));
    }
  }

  private void downloadCityDatabase() throws IOException {
    downloadDatabase(cityMmdb, cityMmdbMd5, cityDatabase);
  }

  private void downloadCountryDatabase() throws IOException {
    downloadDatabase(countryMmdb, countryMmdbMd5, countryDatabase);
  }

  /**
   * If the destination exists, the remote MD5 text is compared with the hex MD5 of the local
   * compressed file, and the download is skipped when they are equal. Otherwise the whole file is
   * fetched and moved into place.
   */
  private void downloadDatabase(URI uri, URI md5Uri, Path destination)
      throws IOException {


    if (Files.isRegularFile(destination)) {
      // check if we need to download the file
      Request request = new Request.Builder()
          .get()
          .url(HttpUrl.get(md5Uri))
          .build();

      Response response = httpClient.newCall(request).execute();
      // The checksum body is compared verbatim with the lowercase hex digest, so any surrounding
      // whitespace makes the two differ and forces a fresh download.
      String sourceMd5 = response.body().string();

      HashCode hash = com.google.common.io
          .Files.asByteSource(destination.toFile()).hash(Hashing.md5());

      if (hash.toString().equals(sourceMd5)) {
        logger.info("GeoIP database '{}' is up-to-date ({})", destination,
            sourceMd5);
        return;
      }
    }

    // Creates the target directory on first run.
    Path parent = destination.getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }

    logger.info("Starting download on {}", uri);

    Request request = new Request.Builder()
        .get()
        .url(HttpUrl.get(uri))
        .build();

    Response response = httpClient.newCall(request).execute();
    try (ResponseBody body = response.body()) {
      // A non-2xx reply becomes an IOException before anything is written, so the existing
      // database file stays intact.
      if (!response.isSuccessful()) {
        throw new IOException("Download of " + uri + " failed with HTTP status " + response.code());
      }
      // Written beside the database, which it replaces only once complete
      Path download = destination.resolveSibling(destination.getFileName() + ".part");
      try (OutputStream out =
               new BufferedOutputStream(Files.newOutputStream(download))) {
        ByteStreams.copy(body.byteStream(), out);
      }
      // Because the move is atomic, load sees either the old complete file or the new one, never a
      // partial copy. A leftover .part file from an interrupted copy is truncated and overwritten
      // on the next attempt.
      Files.move(download, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    logger.info("GeoIP database {} downloaded to {}", uri, destination);
  }

  /**
   * Cache loader that decompresses the gzip file and builds a DatabaseReader from the stream. If
   * the file is missing or unreadable, the flag is recomputed before the exception is rethrown to
   * the cache.
   */
  private DatabaseReader load(Path key) throws IOException {
    try {
      try (InputStream src = new GZIPInputStream(Files.newInputStream(key))) {
        return new DatabaseReader.Builder(src).build();
      }
    } catch (IOException e) {
      expireIsInitialized();
      throw e;
    }
  }
}
