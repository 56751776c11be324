/*
 * Converts between Solr schemas and Gloop models inside a package. writeAsGloopModel parses a raw
 * schema into an IndexSchema, converts it to a model named after the given file, and writes it
 * under the package's code directory at a path built from the namespace. writeAsSchema does the
 * reverse. It builds an IndexSchema from a model, writes the enum config resource if one exists,
 * then writes the schema file. If the schema write fails, it deletes the enum config it just
 * wrote.
 */
package io.toro.martini.coder.development.impl.gloop.command.solr;

import com.google.common.collect.Lists;

import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.StringMethods;
import io.toro.martini.coder.development.SchemaWriter;
import io.toro.martini.coder.development.command.CoderDirectoryGloopWriter;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.WriteOption;
import io.toro.martini.solr.util.RawSchema;
import io.toro.martini.solr.util.RawSchemaToIndexSchema;
import io.toro.martini.util.ApplicationLogger;
import io.toro.martini.util.ApplicationUtils;
import io.toro.martini.util.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.schema.IndexSchema;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link SchemaWriter} that writes Solr schemas as Gloop
 * Models and Gloop Models as Solr schemas.
 */
@Component
public class SolrSchemaGloopWriterImpl
    implements SchemaWriter {

    private final ApplicationLogger logger =
            new ApplicationLogger(this.getClass());

    private final CoderDirectoryGloopWriter writer;
    private final PackageFileSystem packageFileSystem;

    public SolrSchemaGloopWriterImpl(CoderDirectoryGloopWriter writer,
                                     PackageFileSystem packageFileSystem) {

        this.writer = writer;
        this.packageFileSystem = packageFileSystem;
    }

    /**
     * The namespace is split on dots with empty tokens dropped, so "com.acme" resolves to
     * code/com/acme in the package. An empty or dot-only namespace falls back to code/model.
     */
    public void writeAsGloopModel(String packageName,
                                  String namespace,
                                  String modelFileName,
                                  RawSchema schema) {

        String[] namespaces = StringMethods.tokenizeToStringArray(namespace,
                ".", true, true, false);

        if (namespaces.length == 0) {
            namespaces = new String[] { "model" };
        }

        PackagePath destination =
                packageFileSystem.resolvePath(packageName, "code")
                        .resolve(String.join("/", namespaces));

        // Both steps use the application home path as the Solr instance directory.
        GloopModel model = new RawSchemaToIndexSchema(
                ApplicationUtils.getHomePath())
                .andThen(new IndexSchemaToGloopModel())
                .apply(schema);

        // Replaces the "<schema>Document" name set by IndexSchemaToGloopModel with the capitalized
        // file name. For example, "customer" becomes "Customer".
        String schemaName = StringUtils.capitalize(modelFileName);
        model.setName(schemaName);

        writer.writeObjects(destination,
                Lists.newArrayList(model), false);
    }

    public void writeAsSchema(String packageName,
                              Path destination,
                              GloopModel model)
            throws IOException {

        IndexSchema schema =
                new GloopModelToIndexSchema(
                        ApplicationUtils.getHomePath())
                        .apply(model);

        // Stays null unless the enum config is actually written. The rollback below uses this to
        // decide whether there is a file to delete.
        Path enumConfigDestination = null;
        // The schema file keeps the resource name the IndexSchema reports, placed inside the
        // destination directory.
        Path schemaFileDestination = destination.resolve(
                schema.getResourceName());

        InputStream enumConfigInputStream = null;

        try {
            /*
             * Check if resource exists.
             */
            enumConfigInputStream = schema.getResourceLoader()
                    .openResource(GloopModelToIndexSchema.ENUM_CONFIG_FILE_NAME);

        } catch (Exception ex) {

            // Failing to open the enum config resource is treated as "no enums" rather than an
            // error. The schema is still written without it.
            logger.warn(String.format("The resource %s is not present.",
                    GloopModelToIndexSchema.ENUM_CONFIG_FILE_NAME));
        }

        // The enum config is written before the schema and outside the try below. A failure here
        // propagates directly and is not rolled back.
        if (enumConfigInputStream != null) {
            try (InputStream enumConfig = enumConfigInputStream) {

                enumConfigDestination =
                        destination.resolve(GloopModelToIndexSchema.ENUM_CONFIG_FILE_NAME);

                PackagePath destinationPath =
                        packageFileSystem.resolvePath(packageName,
                                enumConfigDestination);

                // Missing parent directories are created first, so the write does not fail on a
                // new destination.
                destinationPath.getParent()
                        .ifPresent(Throwables.rethrow(parent ->
                                parent.createAsDirectories()));

                destinationPath.write(enumConfig,
                        WriteOption.REPLACE_EXISTING);

                logger.infoIfEnabled(String.format("%s is saved in %s",
                        GloopModelToIndexSchema.ENUM_CONFIG_FILE_NAME,
                        enumConfigDestination));
            }
        }

        try (InputStream schemaInputStream =
                    schema.getResourceLoader()
                            .openResource(schema.getResourceName())) {

            PackagePath destinationPath =
                    packageFileSystem.resolvePath(packageName,
                            schemaFileDestination);

            destinationPath.getParent()
                    .ifPresent(Throwables.rethrow(parent ->
                            parent.createAsDirectories()));

            destinationPath.write(schemaInputStream,
                    WriteOption.REPLACE_EXISTING);

            logger.infoIfEnabled(String.format("%s is saved in %s",
                    schema.getResourceName(),
                    schemaFileDestination));

        } catch (Exception ex) {

            logger.error(String.format("%s failed to save.",
                    schema.getResourceName()));

            // Removes the enum config written above, so a failed save does not leave a config file
            // without the schema that refers to it.
            if (enumConfigDestination != null) {

                logger.warn(String.format("Rolling back changes... "
                                + "Deleting %s",
                        GloopModelToIndexSchema.ENUM_CONFIG_FILE_NAME));

                packageFileSystem.resolvePath(packageName, enumConfigDestination).delete();
            }

            // Rethrown as a checked IOException that wraps the original cause.
            throw new IOException(ex);
        }
    }
}
