package io.toro.martini.marketplace;

import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryProvider;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.martini.api.APIException;
import io.toro.martini.io.CompressionConfig;
import io.toro.martini.io.FileCompressor;
import io.toro.martini.ipackage.PackageInfo;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.fs.PackageFileSystemConstant;
import io.toro.martini.util.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.springframework.http.HttpStatus;

public class MarketplaceService {

  private final MarketplaceApiFactoryProvider apiFactoryProvider;
  private final PackageInfoService infoService;

  public MarketplaceService(MarketplaceApiFactoryProvider apiFactoryProvider, PackageInfoService infoService) {
    this.apiFactoryProvider = apiFactoryProvider;
    this.infoService = infoService;
  }

  /**
   * Publishes the Martini Package with the given name to the Toro Marketplace
   *
   * @param marketItem a market item
   * @param includeProperties if true then property files will be included
   *
   * @return a package metadata that represents this created market item
   */
  @SneakyThrows
  public MarketItem publishMartiniPackage(String packageName, MarketItem marketItem, boolean includeProperties) {
    // An unknown package name fails with status 400 before any temporary file is created.
    PackageInfo martiniPackage = infoService
      .findByName(packageName)
      .orElseThrow(() -> new APIException("Martini Package '" + packageName + "' does not exist", 400));

    final Path zipFile;
    try {
      // The package name is used as the temp file prefix, so the file can be traced back to its
      // package.
      zipFile = Files.createTempFile(packageName, ".zip");
    } catch (IOException e) {
      throw new APIException("Unable to create temporary file for Martini Package '" + packageName + "' zip file");
    }

    // The zip must be written completely and this stream closed before the file is reopened for
    // upload. Otherwise the upload could read a partly written archive.
    try (OutputStream os = Files.newOutputStream(zipFile)) {
      CompressionConfig.Builder builder = new CompressionConfig.Builder();

      // The package's property folder is left out of the archive unless the caller asks for it.
      if (!includeProperties) {
        builder.filePatternExclusion(PackageFileSystemConstant.PACKAGE_PROPERTIES_FOLDER_EXCLUSION);
      }

      FileCompressor.compress(martiniPackage.getHome().toPath(), os, builder.build());
    } catch (IOException ioe) {
      throw new APIException("Unable to write package zip(s) to output stream (" + ioe.getMessage() + ")", ioe);
    }

    // The finally block deletes the temp zip whatever the upload outcome. A failed delete is
    // ignored so that it cannot replace the upload's result or its exception.
    try {
      try (InputStream fis = Files.newInputStream(zipFile)) {
        MarketApi marketApi = getApi(MarketplaceApiFactory::getMarketApi);
        // returning the MarketItem that stores the meta data about the published zipfile
        return marketApi.uploadItem(marketItem, fis, packageName + ".zip").get();
      } catch (InterruptedException ie) {
        // An interrupt while waiting on the upload future is reported as a request timeout (408).
        throw new APIException(
          "Request to upload " + martiniPackage.getName() + " was cancelled.",
          HttpStatus.REQUEST_TIMEOUT,
          ie
        );
      } catch (ExecutionException e) {
        // report the message of the root cause instead of the wrapping exception
        Throwable rootCause = Throwables.getRootCause(e);
        throw new APIException(rootCause.getMessage(), HttpStatus.BAD_REQUEST, rootCause);
      } catch (IOException e) {
        // should never get this exception since we are opening an input stream
        // that should exist on the zip file we just wrote.
        throw new AssertionError("Should never happen", e);
      }
    } finally {
      try {
        // no longer need this file
        Files.deleteIfExists(zipFile);
      } catch (IOException e) {
        // unable to delete the temp file
      }
    }
  }

  /**
   * When the provider cannot build a factory, which happens when the request has no usable
   * authentication, the call fails with 401 instead of returning null.
   */
  private <T> T getApi(Function<MarketplaceApiFactory, T> fn) {
    return apiFactoryProvider
      .get()
      .map(fn)
      .orElseThrow(() -> new APIException("Unable to construct api factory. Is the request authenticated?", HttpStatus.UNAUTHORIZED));
  }
}
