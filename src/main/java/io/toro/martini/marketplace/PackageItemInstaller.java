/*
 * Adapts the marketplace installer interface to the package import service. It reads one flag from
 * the installation properties, hands the downloaded stream to the import, and reduces the imported
 * packages to their names for both the result and the log.
 */
package io.toro.martini.marketplace;

import io.toro.marketplace.core.market.ItemInstaller;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.martini.ipackage.MartiniPackageImportExportService;
import io.toro.martini.ipackage.PackageInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs a downloaded marketplace package item the way an uploaded package zip is installed: through the package
 * import, into the package home. The installation property {@code replaceExisting} ({@code true}/{@code false},
 * default false) replaces installed packages of the same names. The result is the names of the installed packages.
 */
public class PackageItemInstaller implements ItemInstaller {

    private static final Logger logger = LoggerFactory.getLogger(PackageItemInstaller.class);

    private final MartiniPackageImportExportService importExportService;

    public PackageItemInstaller(MartiniPackageImportExportService importExportService) {
        this.importExportService = Objects.requireNonNull(importExportService, "importExportService is null");
    }

    @Override
    public Object install(MarketItem item, InputStream content, Map<String, Object> properties) throws Exception {
        // The value is turned into text before parsing, so a missing key ("null"), "yes" or
        // Boolean.FALSE all give false, while "true", "TRUE" or Boolean.TRUE give true.
        boolean replaceExisting = Boolean.parseBoolean(String.valueOf(properties.get("replaceExisting")));
        // The content stream goes straight to the import and is not closed here.
        List<String> installed = importExportService.importPackage(content, replaceExisting).stream()
                .map(PackageInfo::getName)
                .collect(Collectors.toList());
        logger.info("Installed marketplace item {} as package(s) {}", item, installed);
        return installed;
    }
}
