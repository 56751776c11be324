/*
 * Exposes REST endpoints under /esbapi/packages to list, look up, create, configure, load, unload,
 * start, stop, upload, download and delete packages, and to read their logs. Stored package
 * records come from PackageInfoService and runtime state comes from PackageManager.
 * convertToPackage merges the two by preferring the live MartiniPackage and falling back to the
 * stored config. Creation and upload persist or import first, then drive the lifecycle to the
 * requested state. Configuration runs every validation step before saving, so a rejected request
 * leaves the stored config unchanged.
 */
package io.toro.martini.web.management;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.toro.common.data.Pageable;
import io.toro.martini.api.APIException;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;
import io.toro.martini.io.CompressionConfig;
import io.toro.martini.ipackage.DefaultPackageConfig;
import io.toro.martini.ipackage.FeatureConfig;
import io.toro.martini.ipackage.JmsFeatureConfig;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageDependencyResolver;
import io.toro.martini.ipackage.MartiniPackageImportExportService;
import io.toro.martini.ipackage.MartiniPackageToPackageConverter;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageConfig;
import io.toro.martini.ipackage.PackageDescriptor;
import io.toro.martini.ipackage.PackageExceptionsWriteMode;
import io.toro.martini.ipackage.PackageInfo;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.PackageManager;
import io.toro.martini.ipackage.PackageState;
import io.toro.martini.ipackage.PaginatedPackage;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.fs.PackageFileSystemConstant;
import io.toro.martini.response.Paginated;
import io.toro.martini.tomcat.TomcatFeatureConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller API for Martini Package Management
 *
 */
@RestController
@RequestMapping(
    value = "/esbapi/packages",
    produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
)
@Api(value = "packages", description = PackageApiController.DESCRIPTION)
public class PackageApiController {

    // Used only to record failures of asynchronous uploads, whose errors cannot reach the HTTP
    // caller.
    private static final Logger logger = LoggerFactory.getLogger(PackageApiController.class);

    // Stored package records: listing, lookup by name, create, save and delete.
    private final PackageInfoService packageInfoService;

    // Runtime side: lifecycle transitions, current live packages and their recorded exception
    // logs.
    private final PackageManager packageManager;

    // Consulted only by configurePackage, to reject dependency lists that form a cycle.
    private final MartiniPackageDependencyResolver packageDependencyResolver;

    // Imports zips for uploads and exports zips for downloads.
    private final MartiniPackageImportExportService packageImportExportService;

    // Builds the API Package view either from a live MartiniPackage or from a stored config,
    // optionally with an explicit state.
    private final MartiniPackageToPackageConverter packageConverter;

    // Cached pool, so threads are created on demand and idle ones are reused; it runs asynchronous
    // uploads and the watcher tasks that log their failures.
    private final ExecutorService asyncExecutor;

    // A direct executor service runs each submitted task on the calling thread inside submit, so
    // the returned Future is already complete; this lets synchronous and asynchronous uploads
    // share one code path.
    private final ExecutorService directExecutor;

    // Must be a compile-time constant because the @Api annotation on the class refers to it.
    protected static final String DESCRIPTION = "This API is used to maintain TORO Martini packages";

    // Both executors are created here, once per controller instance, rather than injected.
    @Autowired
    PackageApiController(
            PackageManager packageManager,
            PackageInfoService packageInfoService,
            MartiniPackageDependencyResolver packageDependencyResolver,
            MartiniPackageImportExportService packageImportExportService,
            MartiniPackageToPackageConverter packageConverter) {

        this.packageInfoService = packageInfoService;
        this.packageDependencyResolver = packageDependencyResolver;
        this.packageManager = packageManager;
        this.packageImportExportService = packageImportExportService;
        this.packageConverter = packageConverter;
        // Threads are named from the class name plus a counter, so the first one is
        // "PackageApiController-0".
        this.asyncExecutor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat(PackageApiController.class.getSimpleName() + "-%d").build());
        this.directExecutor = MoreExecutors.newDirectExecutorService();
    }

    // Filtering and paging happen in Paginated.create only after every package has been converted,
    // so the cost grows with the total package count rather than the page size.
    @RequestMapping(method = RequestMethod.GET)
    @ApiOperation(value = "Returns a list of TORO Martini packages")
    ResponseEntity<Paginated<Package>> getPackages(
            Predicate<Package> predicate,
            Pageable pageable) {

        final List<Package> packages = new LinkedList<>();
        for(PackageInfo info : packageInfoService.findAll()) {
            // Each conversion queries packageManager for a live package, so running packages
            // report their runtime state.
            packages.add(convertToPackage(info));
        }

        Paginated<Package> payload = Paginated.create(
                packages,
                predicate,
                pageable,
                PaginatedPackage.builder());

        return ResponseEntity.ok(payload);
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.GET)
    @ApiOperation(value = "Returns the TORO Martini package of a given name")
    ResponseEntity<io.toro.martini.ipackage.Package> getPackage(@PathVariable String name) {
        Optional<PackageInfo> info = packageInfoService.findByName(name);
        // An empty Optional becomes a 404 through APIException.
        if(!info.isPresent()) {
            // Throw an Exception with a NOT_FOUND status code properly mapped to the desired payload
            throw new APIException("Martini package not found", HttpStatus.NOT_FOUND);
        }

        return ResponseEntity.ok(convertToPackage(info.get()));
    }

    // Validates the request, defaults the start state, persists a config that carries a Tomcat
    // feature, then loads or starts the package.
    @RequestMapping(method = RequestMethod.POST)
    @ApiOperation(value = "Creates the given TORO Martini package")
    ResponseEntity<io.toro.martini.ipackage.Package> savePackage(
            @RequestBody @Valid io.toro.martini.ipackage.Package.CreateRequest createRequest,
            BindingResult result) throws PackageLifeCycleException {

        // Binding errors from @Valid are copied onto the 400 response as field errors.
        if (result.hasErrors()) {
            // Throw programmatic exceptions with the desired status
            throw new APIException("Unable to add Martini package", HttpStatus.BAD_REQUEST)
                .setFieldErrors(result);
        }

        String packageName = createRequest.name();
        PackageState stateOnCreate = createRequest.startOnCreate();
        // A missing state means STARTED here, whereas uploads default to UNLOADED.
        if(stateOnCreate == null) {
            stateOnCreate = PackageState.STARTED;
        }

        // The state check runs before create, so an unsupported state persists nothing.
        if(stateOnCreate == PackageState.LOADED ||
                stateOnCreate == PackageState.UNLOADED ||
                stateOnCreate == PackageState.STARTED) {
            final PackageDescriptor descriptor = new PackageDescriptor.Builder(packageName, createRequest.id())
                    .version(createRequest.version())
                    .build();

            // The record is written before the lifecycle call, so a PackageLifeCycleException from
            // load or start propagates after the package already exists. For example, a package
            // "orders" gets a Tomcat context "/orders".
            final PackageInfo info = packageInfoService.create(
                new DefaultPackageConfig.Builder(descriptor)
                    .stateOnStartup(stateOnCreate)
                    .putFeatureMetadata(new TomcatFeatureConfig("/" + descriptor.getName()))
                    .build());

            // UNLOADED needs no further action
            switch (stateOnCreate) {
                    case LOADED:
                        // The second argument asks the manager to resolve parents as well.
                        packageManager.loadPackage(packageName, true);
                        break;
                    case STARTED:
                        packageManager.startPackage(packageName, true);
                        break;
            }

            // Conversion happens after the lifecycle call so that the response reflects the live
            // state when the manager now holds the package.
            final Package savedPackage = convertToPackage(info);
            return ResponseEntity.ok(savedPackage);
        } else {
            // Thrown as IllegalArgumentException rather than APIException, unlike the same check
            // in uploadPackage.
            throw new IllegalArgumentException( String.format("Package state '%s' not supported. Supported " +
                    "choices: '%s, %s, %s'", stateOnCreate, PackageState.LOADED, PackageState.UNLOADED, PackageState.STARTED));
        }
    }

    // resolveParent defaults to true; the response is 202 with no body once the manager call
    // returns.
    @RequestMapping(value = "/{name}/load", method = RequestMethod.PUT)
    @ApiOperation(value = "Load the TORO Martini package with the given name")
    ResponseEntity loadPackage(
            @PathVariable String name,
            @RequestParam(defaultValue = "true") boolean resolveParent) throws PackageLifeCycleException {

        packageManager.loadPackage(name, resolveParent);
        return ResponseEntity.accepted().build();
    }

    // resolveChild defaults to true and is passed straight to the manager.
    @RequestMapping(value = "/{name}/unload", method = RequestMethod.PUT)
    @ApiOperation(value = "Unload the TORO Martini package with the given name")
    ResponseEntity unloadPackage(
            @PathVariable String name,
            @RequestParam(defaultValue = "true") boolean resolveChild) throws PackageLifeCycleException {

        packageManager.unloadPackage(name, resolveChild);
        return ResponseEntity.accepted().build();
    }

    // Order matters: lookup, system-package check, JMS conflict check and cycle check all run
    // before save, so any rejection leaves the stored config unchanged.
    @RequestMapping(value = "/{name}/configuration", method = RequestMethod.POST)
    @ApiOperation(value = "Updates the configuration of a TORO Martini package")
    ResponseEntity<io.toro.martini.ipackage.Package> configurePackage(
            @PathVariable String name,
            @RequestBody io.toro.martini.ipackage.Package.Configuration updatedConfig)
            throws PackageLifeCycleException {

        // An unknown name becomes a 404 carrying the name in its message.
        final PackageInfo oldInfo = packageInfoService.findByName(name)
                .orElseThrow(() -> new APIException(
                        String.format("Martini package '%s' is not found", name),
                        HttpStatus.NOT_FOUND));

        // System packages cannot be reconfigured and are rejected with 400.
        if (oldInfo.isSystemPackage()) {
            throw new APIException(
                    String.format("Martini package '%s' is a system package", oldInfo.getName()),
                    HttpStatus.BAD_REQUEST);
        }

        // Throws a 400 on the first requested destination whose qualified name another package
        // already declares.
        checkIfJmsDestinationsAreUnused(oldInfo, updatedConfig);

        // The cycle check runs on a throwaway config holding only the existing descriptor and the
        // proposed dependencies, so it tests the new list rather than the stored one.
        if (packageDependencyResolver.hasCyclicDependencies(new DefaultPackageConfig.Builder(oldInfo.getConfig().getPackageDescriptor()).packageDependencies(updatedConfig.dependencies()).build())) {
            throw new APIException(
                    String.format("One or more of the declared dependencies '%s' also depend on Martini package '%s'",
                            updatedConfig.dependencies(), name),
                    HttpStatus.BAD_REQUEST);
        }


        final PackageConfig oldConfig = oldInfo.getConfig();
        // The name is kept from the stored config; only the marketplace id and version come from
        // the request, so this endpoint cannot rename a package.
        final PackageDescriptor descriptor = new PackageDescriptor.Builder(oldConfig.getName(), updatedConfig.marketplaceId())
                .version(updatedConfig.version())
                .build();

        // These request fields replace the stored values wholesale rather than merging with them.
        DefaultPackageConfig.Builder configBuilder = new DefaultPackageConfig.Builder(descriptor)
                .stateOnStartup(updatedConfig.stateOnStartup())
                .packageDependencies(updatedConfig.dependencies())
                .packageDocumentationUri(updatedConfig.documentationPage())
                .startUpServices(updatedConfig.startupServices())
                .shutdownServices(updatedConfig.shutdownServices());

        // Carries over every stored feature config except the JMS one, which is rebuilt from the
        // request below.
        for (FeatureConfig feature : oldConfig.getFeatureConfigs().values()) {
            // The check uses exact class equality, so only instances of JmsFeatureConfig itself
            // are dropped.
            if (feature.getClass().equals(JmsFeatureConfig.class)) {
                continue;
            }
            configBuilder.putFeatureMetadata(feature);
        }

        // The set removes requested destinations that are equal as JmsDestination objects; an
        // empty request list still yields a JmsFeatureConfig with an empty set.
        final Set<JmsDestination> updatedJmsDestinations = updatedConfig.jmsDestinations()
                .stream()
                .map(d -> JmsDestination.create(d.type(), d.name()))
                .collect(Collectors.toSet());
        configBuilder.putFeatureMetadata(new JmsFeatureConfig(updatedJmsDestinations));

        // The state for the response comes from the manager; a package it does not hold is
        // reported as UNLOADED.
        final PackageInfo updatedInfo = packageInfoService.save(configBuilder.build());
        final Package updatedPackage = packageConverter.from(
                updatedInfo.getConfig(),
                packageManager.getPackage(name)
                    .map(MartiniPackage::getState)
                    .orElse(PackageState.UNLOADED));

        return ResponseEntity.ok(updatedPackage);
    }

    // Writes plain text straight to the servlet output stream and returns no entity; the write
    // mode defaults to ALL.
    @RequestMapping(value="/{name}/logs", method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
    @ApiOperation(value = "Returns any startup error/warning logs and error/warning information for a given Martini Package")
    void getPackageLogs(
            @PathVariable String name,
            @RequestParam(name = "write", defaultValue = "ALL") PackageExceptionsWriteMode writeMode,
            HttpServletResponse response) {

        // try-with-resources closes the response stream once writing ends or fails.
        try(OutputStream outputStream = response.getOutputStream()) {
            packageManager.writePackageExceptions(name, outputStream, writeMode);
        } catch (IOException e) {
            // An IOException is wrapped as a 500, keeping the cause for logging.
            throw new APIException(
                    String.format("Failed to write [%s] logs associated " +
                            "to '%s' due to an i/o exception", writeMode, name),
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    e);
        }
    }

    // Validates the state and file, reads the bytes, then imports and applies the lifecycle either
    // inline or on the cached pool.
    @RequestMapping(value="/upload", method = RequestMethod.POST)
    @ApiOperation(value = "Receives a zipped TORO Martini package file, and installs it")
    ResponseEntity<Collection<Package>> uploadPackage(
            @RequestPart MultipartFile file,
            @RequestParam(required = false, defaultValue = "true") boolean resolveParent,
            @RequestParam(required = false) PackageState stateOnCreate,
            @RequestParam(required = false) boolean replaceExisting,
            @RequestParam(required = false) boolean async) throws Throwable {

        if(stateOnCreate == null) {
            // Uploads default to UNLOADED, so an imported package is only registered unless a
            // state is given.
            stateOnCreate = PackageState.UNLOADED;
        }

        // The empty branch accepts the three supported states; any other state falls to the 400
        // below.
        if(stateOnCreate == PackageState.LOADED ||
                stateOnCreate == PackageState.UNLOADED ||
                stateOnCreate == PackageState.STARTED) {

            // success
        } else {
            throw new APIException(
                    String.format("Package state [%s" +
                            " not supported. Supported choices: [%s, %s, %s",
                            stateOnCreate, PackageState.LOADED, PackageState.UNLOADED, PackageState.STARTED),
                    HttpStatus.BAD_REQUEST);
        }

        // The size check runs first; the extension check is case-sensitive, so "pkg.ZIP" gets 415.
        if (file.getSize() == 0) {
            throw new APIException(
                    "File must not be empty",
                    HttpStatus.BAD_REQUEST);
        } else if (!file.getOriginalFilename().endsWith(".zip")) {
            throw new APIException(
                    "Unsupported format",
                    HttpStatus.UNSUPPORTED_MEDIA_TYPE);
        }

        final ExecutorService executor = async ? asyncExecutor : directExecutor;
        // Effectively-final copy so the lambda can capture the resolved state.
        final PackageState stateOnUpload = stateOnCreate;
        // Read on the request thread: the upload's temporary file goes when the request ends
        final byte[] zip = file.getBytes();

        // With async false the direct executor runs the whole import on the request thread inside
        // submit, so task.get() returns at once. With async true it runs on the cached pool, the
        // caller gets 202 with no body, and an import or load failure is only logged.
        Future<ResponseEntity<Collection<Package>>> task = executor.submit(() -> {
            // One zip can yield several packages; each then receives the same lifecycle action, in
            // the order the import returns them.
            final Collection<PackageInfo> infos = packageImportExportService.importPackage(new ByteArrayInputStream(zip), replaceExisting);
            final List<Package> packages = new LinkedList<>();
            for (PackageInfo info : infos) {
                // UNLOADED needs no further action
                switch (stateOnUpload) {
                    case LOADED:
                        packageManager.loadPackage(info.getName(), resolveParent);
                        break;
                    case STARTED:
                        packageManager.startPackage(info.getName(), resolveParent);
                        break;
                }

                // Conversion follows the lifecycle call so the result reflects live state.
                packages.add(convertToPackage(info));
            }

            return ResponseEntity.ok(packages);
        });

        try {
            final ResponseEntity<Collection<Package>> response;
            if(async) {
                // A second pool thread blocks on task.get() solely to log a failure, so each async
                // upload can hold two pool threads until it finishes.
                asyncExecutor.execute(() -> {
                    try {
                        task.get();
                    } catch (InterruptedException | ExecutionException e) {
                        logger.error("Upload of '{}' failed", file.getOriginalFilename(), e);
                    }
                });
                // 202 is returned before the import completes; the imported packages are never
                // sent to this caller.
                response = ResponseEntity.accepted().build();
            } else {
                // On the direct executor this returns at once, because the task already ran during
                // submit.
                response = task.get();
            }
            return response;
        } catch (InterruptedException e) {
            // Rethrown unchanged so the interrupt reaches the caller.
            throw e;
        } catch (ExecutionException e) {
            // Unwrapping rethrows the original exception, such as an APIException or
            // PackageLifeCycleException from the import, instead of the wrapper; this is why the
            // method declares Throwable.
            throw e.getCause();
        }
    }

    // Streams one zip containing every requested package directly into the response.
    @RequestMapping(value="/download",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation(value = "Returns a zip file containing the matching TORO Martini packages")
    void downloadPackages(
            @RequestParam("package-name") Set<String> packageNames,
            @RequestParam(required = false) boolean includePackageProperties,
            HttpServletResponse response) throws IOException {
        // Duplicate names collapse in the Set, so package-name=a&package-name=a yields size 1.
        int size = packageNames.size();
        if(size == 0) {
            throw new APIException("Packages to download are not specified", HttpStatus.BAD_REQUEST);
        }

        final String[] names = packageNames.toArray(new String[0]);
        // Which name comes first depends on the Set's iteration order.
        final String firstPackage = names[0];
        String[] additionalPackage = ArrayUtils.EMPTY_STRING_ARRAY;
        // For example, names {a, b, c} give first a and additional [b, c], assuming that iteration
        // order.
        if (size > 1) {
            additionalPackage = Arrays.copyOfRange(names, 1, names.length);
        }

        // A single package gives "a.zip"; several give "packages.zip".
        String filename = size == 1 ? firstPackage : "packages";
        final String headerValue = "attachment; filename=" + filename + ".zip";
        // Headers are set before the export writes the body, since they cannot change once the
        // response is committed.
        response.setHeader("Content-Disposition", headerValue);
        response.setContentType("application/octet-stream");

        CompressionConfig.Builder configBuilder= new CompressionConfig.Builder();
        // includePackageProperties is false when the parameter is absent, so the properties folder
        // is excluded by default.
        if (!includePackageProperties) {
            configBuilder.filePatternExclusion(PackageFileSystemConstant.PACKAGE_PROPERTIES_FOLDER_EXCLUSION);
        }
        CompressionConfig config = configBuilder.build();
        packageImportExportService.exportPackage(
                response.getOutputStream(),
                config,
                firstPackage,
                additionalPackage);
    }

    // Like loadPackage, it returns 202 after the manager call, with resolveParent defaulting to
    // true.
    @RequestMapping(value="/{name}/start", method = RequestMethod.PUT)
    @ApiOperation(value = "Starts the TORO Martini package with the given name")
    ResponseEntity startPackage(
            @PathVariable String name,
            @RequestParam(defaultValue = "true") boolean resolveParent) throws PackageLifeCycleException {

        packageManager.startPackage(name, resolveParent);
        return ResponseEntity.accepted().build();
    }

    // resolveChild defaults to true, so dependent packages are handled by the manager as well.
    @RequestMapping(value="/{name}/stop", method = RequestMethod.PUT)
    @ApiOperation(value = "Stops the TORO Martini package with the given name")
    ResponseEntity stopPackage(
            @PathVariable String name,
            @RequestParam(defaultValue = "true") boolean resolveChild) throws PackageLifeCycleException {

        packageManager.stopPackage(name, resolveChild);
        return ResponseEntity.accepted().build();
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.DELETE)
    @ApiOperation(value = "Deletes the TORO Martini package with the given name")
    ResponseEntity deletePackage(@PathVariable String name) throws PackageLifeCycleException {
        // Unloading, including children, comes first; if it throws, the stored record is not
        // deleted.
        packageManager.unloadPackage(name, true);
        packageInfoService.delete(name);

        // 204 with no body once both steps succeed.
        return ResponseEntity.noContent().build();
    }

    // Prefers the live package, which carries the runtime state, and falls back to a config-only
    // conversion for packages the manager does not hold.
    private io.toro.martini.ipackage.Package convertToPackage(PackageInfo info) {
        final Optional<MartiniPackage> martiniPackage = packageManager.getPackage(info.getName());

        return martiniPackage
                .map(packageConverter::from)
                .orElseGet(() -> packageConverter.from(info.getConfig()));
    }

    // Compares the requested JMS destinations against every other stored package's JMS feature and
    // throws a 400 on the first shared qualified name.
    private void checkIfJmsDestinationsAreUnused(
            PackageInfo info,
            io.toro.martini.ipackage.Package.Configuration updatedConfig) {

        for (PackageInfo otherInfo : packageInfoService.findAll()) {
            // The package being updated is skipped by reference comparison with the instance
            // passed in from findByName.
            if (otherInfo == info) {
                continue;
            }

            // Packages without a JMS feature contribute an empty set and never conflict.
            final Set<JmsDestination> otherDestinations = otherInfo.getConfig()
                    .getFeatureConfig(JmsFeatureConfig.class)
                    .map(JmsFeatureConfig::getJmsDestinations)
                    .orElse(Collections.emptySet());

            for (Destination updatedDest : updatedConfig.jmsDestinations()) {
                for (JmsDestination otherDest : otherDestinations) {
                    // Destinations match on qualified name only; no other field of the
                    // destinations is compared.
                    if (updatedDest.qualifiedName().equals(otherDest.qualifiedName())) {
                        throw new APIException(
                                String.format("JMS Destination '%s' is being used by Martini " +
                                        "package '%s'", otherDest.qualifiedName(), otherInfo.getName()),
                                HttpStatus.BAD_REQUEST);
                    }
                }
            }
        }
    }
}
