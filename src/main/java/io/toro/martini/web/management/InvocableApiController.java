/*
 * Exposes HTTP endpoints, scoped to the package named in the path, that list a package's service
 * groups, read and save the access-control data kept for a group, and check whether qualified
 * service names resolve to real services. Handlers fetch the package from the package provider and
 * keep it only if it passes the loaded-state predicate. Listing answers a missing package with an
 * empty page, while saving and validating go through getRequiredPackage and fail with a 404.
 * Access-control entries live in the permission repository, keyed by a string derived from the
 * group's type and name.
 */
package io.toro.martini.web.management;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.toro.common.data.Pageable;
import io.toro.martini.api.APIException;
import io.toro.martini.exception.ToroRuntimeException;
import io.toro.martini.invocation.AccessControl;
import io.toro.martini.invocation.PaginatedServiceGroup;
import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainer;
import io.toro.martini.invoker.ServiceContainerRegistry;
import io.toro.martini.invoker.ServicePermissionRepository;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageFunction;
import io.toro.martini.ipackage.ServiceDescriptor;
import io.toro.martini.response.Paginated;
import io.toro.martini.service.ServiceGroupMeta;
import io.toro.martini.service.ServiceMeta;
import io.toro.martini.util.ApplicationLogger;
import io.toro.martini.web.function.ServiceContainerToServiceGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

@RestController
@RequestMapping(value = "/esbapi/packages/{packageName}/service-groups", produces = {"application/json", "application/xml"})
@Api(value = "invocable", description = InvocableApiController.DESCRIPTION)
public class InvocableApiController {

	// Used only by validate, to log names that fail parsing or lookup.
	private static final Logger logger = new ApplicationLogger(InvocableApiController.class);

	private final MartiniPackageProvider packageRepository;
	private final ServicePermissionRepository permissionRepository;

	protected static final String DESCRIPTION = "This API is used to call Martini Runtime services dynamically over HTTP";

	@Autowired
	InvocableApiController(
			MartiniPackageProvider packageRepository,
			ServicePermissionRepository permissionRepository) {
		this.packageRepository = packageRepository;
		this.permissionRepository = permissionRepository;
	}

	@RequestMapping(method = GET)
	@ApiOperation("Returns a list of service groups in a given package")
	ResponseEntity<Paginated<ServiceGroup>> getServiceGroups(
			@PathVariable String packageName,
			@RequestParam(name = "name", required = false) String name,
			@RequestParam(name = "type", required = false) String type,
			Predicate<Service> servicePredicate,
			Pageable pageable) {

		MartiniPackage thePackage = packageRepository.getPackage(packageName)
				.filter(PackageFunction.loadedStatePredicate())
				.orElse(null);
		// An unknown or not-loaded package yields an empty page rather than an error, unlike
		// saveAccessControl and validate.
		if (thePackage == null) {
			return ResponseEntity.ok(Paginated.create(
					Collections.emptyList(),
					pageable,
					PaginatedServiceGroup.builder()));
		}
		ServiceContainerToServiceGroup fn = new ServiceContainerToServiceGroup(packageName);
		List<ServiceGroup> groups = new LinkedList<>();

		// Depth-first walk over the requested package and, transitively, its parent packages; each
		// popped package contributes its own matching containers, converted to groups, before its
		// parents are pushed.
		Stack<MartiniPackage> stack = new Stack<>();
		stack.add(thePackage);
		while (!stack.isEmpty()) {
			MartiniPackage pkg = stack.pop();
			CompositeServiceContainerRegistry registry = pkg.getServiceContainerRegistry();

			// type and name come straight from optional query parameters and may be null; the
			// registry applies them together with the bound service predicate.
			registry.containers(type, name, servicePredicate)
					.stream()
					.map(fn)
					.forEach(group -> groups.add(group));

			// Because parents are pushed only after the current package's groups are added, the
			// list starts with the requested package's groups, followed by parents in
			// last-pushed-first order.
			stack.addAll(pkg.getParentPackages());
		}
		// Paging is applied to the fully collected list, so every package in the walk is visited
		// whatever page is requested.
		Paginated<ServiceGroup> page = Paginated.create(
				groups,
				pageable,
				PaginatedServiceGroup.builder());

		return ResponseEntity.ok(page);
	}

	@RequestMapping(value = "/{type}:{groupName}/acl", method = GET)
	@ApiOperation("Returns details about permissions configured on a given service")
	ResponseEntity<AccessControl> getAccessControl(
			@PathVariable ServiceGroup.Type type,
			@PathVariable String groupName
	) {
		// The repository key comes from the type and group name alone; packageName is not part of
		// this handler, so the lookup does not check that the package exists or is loaded.
		String name = new ServiceGroupMeta(type, groupName).getServiceString();
		AccessControl acl = permissionRepository.findByName(name);
		return ResponseEntity.ok(acl);
	}

	@RequestMapping(value = "/{type}:{groupName}/acl", method = POST)
	@ApiOperation("Saves the given access control data against the given service")
	ResponseEntity<AccessControl> saveAccessControl(
			@PathVariable String packageName,
			@PathVariable ServiceGroup.Type type,
			@PathVariable String groupName,
			@RequestBody AccessControl accessControl
	) {
		// Throws a 404 APIException when the package is missing or not loaded.
		MartiniPackage thePackage = getRequiredPackage(packageName);
		ServiceContainerRegistry registry = thePackage.getServiceContainerRegistry();
		// The descriptor's id() is both the registry lookup key and the key the access control is
		// saved under.
		ServiceDescriptor sd = new ServiceDescriptor(type.getPrefix(), groupName);
		// Fails when the service group does not exist in the package
		ServiceContainer container = registry.container(sd.id())
				.orElseThrow(() -> new ToroRuntimeException("Could not find a service group named '" + sd.id() + "'"));

		// Reached only when the group exists in this package's registry, because the lookup above
		// throws otherwise.
		permissionRepository.save(sd.id(), accessControl);

		// The saved request body is echoed back unchanged.
		return ResponseEntity.ok(accessControl);
	}

	@RequestMapping(value = "/validate", method = POST)
	@ApiOperation("Returns key-value pair of validated services, value of key is true if it is valid")
	ResponseEntity<Map<String, Boolean>> validate(
			@PathVariable String packageName,
			@RequestBody List<String> services,
			Predicate<Service> servicePredicate) {
		// Maps each qualified name from the body to whether it resolved; duplicate names in the
		// body collapse into one key.
		Map<String, Boolean> responses = new HashMap<>();
		MartiniPackage thePackage = getRequiredPackage(packageName);
		CompositeServiceContainerRegistry registry = thePackage.getServiceContainerRegistry();
		for (String qualifiedName : services) {
			try {
				// A parse failure here throws IllegalArgumentException, which the catch below logs
				// and records as false, so one bad entry does not fail the whole batch.
				ServiceMeta serviceMeta = ServiceMeta.from(qualifiedName);
				// Narrows the request predicate to services whose name equals the parsed service
				// name, so a group only counts if it contains that exact service.
				Predicate<Service> theServicePredicate = servicePredicate.and(service -> serviceMeta.getServiceName().equals(service.name()));

				ServiceGroupMeta serviceGroup = serviceMeta.getServiceGroup();
				Collection<ServiceContainer> result = registry.containers(
						serviceGroup.getServiceGroupType().getPrefix(),
						serviceGroup.getName(),
						theServicePredicate);
				// True when at least one container in this package's own registry matches; unlike
				// listing, parent packages are not searched.
				responses.put(qualifiedName, !result.isEmpty());
			} catch (IllegalArgumentException e) {
				logger.warn(e.getLocalizedMessage());
				responses.put(qualifiedName, false);
			}
		}
		return ResponseEntity.ok(responses);
	}

	// Shared by saveAccessControl and validate; turns a missing or not-loaded package into a 404
	// APIException.
	private MartiniPackage getRequiredPackage(String packageName) {
		return packageRepository.getPackage(packageName)
				.filter(PackageFunction.loadedStatePredicate())
				.orElseThrow(() -> new APIException(
						"Martini Package [" + packageName + "] not loaded",
						404));
	}
}
