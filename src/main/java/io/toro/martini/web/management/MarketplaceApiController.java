/*
 * Serves marketplace endpoints that search items and tags, install an item, publish a package as
 * an item, and list notifications or mark them read. Every handler reaches the marketplace through
 * the factory provider, whose result is optional. The two search endpoints fall back to an empty
 * page when no factory is available, while the rest go through getApi and fail with 401.
 * Installing subscribes to the item, fetches it and checks its type, then blocks on the download
 * future and turns any failure into an APIException with a status.
 */
package io.toro.martini.web.management;

import com.google.common.collect.ImmutableMap;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.marketplace.PaginatedNotification;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryProvider;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.PaginatedMarketItem;
import io.toro.marketplace.core.market.PaginatedTags;
import io.toro.marketplace.core.market.Query;
import io.toro.marketplace.core.notification.Notification;
import io.toro.marketplace.core.notification.NotificationApi;
import io.toro.marketplace.core.response.PageToPaginatedMarketItem;
import io.toro.marketplace.core.response.PageToPaginatedTag;
import io.toro.martini.api.APIException;
import io.toro.martini.api.APILogMessage;
import io.toro.martini.marketplace.MarketplaceService;
import io.toro.martini.response.Paginated;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

@RestController("martiniMarketplaceApiController")
@RequestMapping(value = "/esbapi/marketplace", produces = {"application/json", "application/xml"})
@Api(value = "marketplace", description = MarketplaceApiController.DESCRIPTION)
public class MarketplaceApiController {

	private final MarketplaceApiFactoryProvider apiFactoryProvider;
	// Built in the constructor rather than injected; these convert raw item and tag pages into the
	// paginated response bodies.
	private final Function<Page<MarketItem>, PaginatedMarketItem> pageMarketItemFunction;
	private final Function<Page<String>, PaginatedTags> pageTagFunction;
	private final MarketplaceService marketplaceService;

	protected static final String DESCRIPTION = "This API is used to list and install your marketplace items. " +
			"It is also used to check for any outstanding notifications from TORO";

	@Autowired
	MarketplaceApiController(MarketplaceApiFactoryProvider apiFactoryProvider,
							 MarketplaceService marketplaceService) {
		this.apiFactoryProvider = apiFactoryProvider;
		this.pageMarketItemFunction = new PageToPaginatedMarketItem();
		this.pageTagFunction = new PageToPaginatedTag();
		this.marketplaceService = marketplaceService;
	}

	@RequestMapping(value = "/items", method = GET)
	@ApiOperation("Searches the marketplace for matching items")
	ResponseEntity<PaginatedMarketItem> getMarketItems(Query query, Pageable pageable) {
		// With no factory available, searching returns an empty page instead of an error.
		Page<MarketItem> items = apiFactoryProvider.get()
				.map(MarketplaceApiFactory::getMarketApi)
				.map(api -> api.searchItems(query, pageable))
				.orElse(Page.empty());
		return ResponseEntity.ok(pageMarketItemFunction.apply(items));
	}

	@RequestMapping(value = "/items/{id}/install", method = PUT)
	@ApiOperation("Installs the given marketplace item to this instance of Martini using the given parameters")
	ResponseEntity installMarketItem(
			@PathVariable String id,
			@RequestParam String type,
			@RequestParam String version,
			@RequestParam Map<String, Object> allParams) {
		// Fails with 401 before any marketplace call when no factory is available.
		MarketApi marketApi = getApi(MarketplaceApiFactory::getMarketApi);
		// The type text is parsed before any network call.
		MarketItem.Type itemType = MarketItem.Type.fromName(type);

		// The subscription is requested before the item is fetched, so it happens even when the
		// item is missing or its type does not match below.
		marketApi.subscribeToItem(id);

		Optional<MarketItem> item = marketApi.getItem(id, version);
		if (!item.isPresent()) {
			throw new APIException("No such item found with id '" + id + "' (" + version + ")", HttpStatus.NOT_FOUND);
		}

		MarketItem marketItem = item.get();
		// The item's actual type must equal the type the client named; a mismatch is a 400.
		if (marketItem.type() != itemType) {
			throw new APIException("Expecting type to be '" + itemType + "', but the marketplace returned '" + marketItem.type() + "'", HttpStatus.BAD_REQUEST);
		}

		// Exclude these params
		Map<String, Object> installationProperties = new HashMap<>(allParams);
		// The map-typed @RequestParam receives every query parameter, including type and version;
		// removing those two leaves only the extra parameters as installation properties (id is a
		// path variable, so it is not in the map).
		installationProperties.remove("type");
		installationProperties.remove("version");
		// downloadItem receives a read-only copy.
		installationProperties = ImmutableMap.copyOf(installationProperties);

		// Quoted label for error messages, for example name Demo and version 1.0 give 'Demo
		// (1.0)'.
		String itemShortname = String.format("'%s (%s)'", marketItem.name(), marketItem.version());
		try {
			// get() blocks the request thread until the download completes, with no timeout.
			Object result = marketApi.downloadItem(marketItem, installationProperties)
					.get();
			return ResponseEntity.ok(result);
		} catch (InterruptedException e) {
			throw new APIException(
					"Request to download " + itemShortname + " was cancelled.",
					HttpStatus.REQUEST_TIMEOUT,
					e);
		} catch (ExecutionException e) {
			// ExecutionException wraps whatever the download threw; the cause decides which
			// message is built.
			Throwable rootCause = e.getCause();
			if (rootCause instanceof APIException) {
				// An APIException cause has its error messages joined by newlines, so messages "a"
				// and "b" become "a\nb". An empty list falls back to the cause's own message, and
				// the result is reported as 500.
				throw new APIException(
						"Installation of " + itemShortname + " failed due to: " +
								((APIException) rootCause).getErrorMessages().stream()
										.map(APILogMessage::getMessage)
										.reduce((finalError, error) -> finalError + "\n" + error)
										.orElse(rootCause.getMessage()),
						500,
						rootCause);
			} else {
				// Any other cause is wrapped with its message in parentheses, using the status the
				// two-argument constructor assigns.
				throw new APIException(
						"Failed to complete download for " + itemShortname + "(" + rootCause.getMessage() + ")",
						rootCause);
			}
		}
	}

	@RequestMapping(value = "/items/publish-package", method = POST)
	@ApiOperation("Publishes a marketplace item with a Martini Package found from the given packageName")
	ResponseEntity publishMartiniPackage(
			@RequestParam String packageName,
			@RequestBody MarketItem marketItem,
			@RequestParam(defaultValue = "false") boolean includeProperties) {

		MarketApi marketApi = getApi(MarketplaceApiFactory::getMarketApi);
		// The upload check runs first, so nothing is published for an id and version the
		// marketplace will not accept; the message spells out the accepted cases.
		if (!marketApi.canUpload(marketItem.id(), marketItem.version())) {
			throw new APIException("The item with id '" + marketItem.id() + " and " +
							"'version '" + marketItem.version() + "' is not acceptable for upload. " +
							"Must be either a new version, a version suffixed with '-SNAPSHOT', " +
							"or higher than the latest published item",
					HttpStatus.BAD_REQUEST);
		}

		// The item returned by the service replaces the request body in the response.
		marketItem = marketplaceService.publishMartiniPackage(packageName, marketItem, includeProperties);
		return ResponseEntity.ok(marketItem);
	}

	@RequestMapping(value = "/notifications", method = GET)
	@ApiOperation("Returns a list of notifications from the TORO Marketplace")
	ResponseEntity<Paginated<Notification>> getNotifications(Predicate<Notification> predicate, Pageable pageable) {
		NotificationApi notificationApi = getApi(MarketplaceApiFactory::getNotificationApi);
		Page<Notification> page = notificationApi.getNotifications(predicate, pageable);
		// The page is converted directly by Paginated.create, whereas items and tags use the
		// converter functions.
		PaginatedNotification payload = Paginated.create(page, PaginatedNotification.builder());
		return ResponseEntity.ok(payload);
	}

	@RequestMapping(value = "/notifications/read", method = PUT)
	@ApiOperation("Marks a list of notifications from the TORO Marketplace as being read")
	ResponseEntity<List<Long>> readNotifications(@RequestBody List<Long> ids) {
		// A null or empty body returns at once, without needing a factory or calling the
		// marketplace.
		if (ids == null || ids.isEmpty()) {
			return ResponseEntity.ok(Collections.emptyList());
		}

		NotificationApi notificationApi = getApi(MarketplaceApiFactory::getNotificationApi);
		// First page, sized to the number of ids, so one page can hold every matching
		// notification.
		Pageable pageable = Pageable.create(0, ids.size());
		// Only unread notifications whose id is in the request are fetched; already-read or
		// unknown ids drop out here.
		List<Notification> unreadNotifications = notificationApi.getUnreadNotifications(n -> ids.contains(n.id()), pageable)
				.getContent();

		notificationApi.markAsRead(unreadNotifications);

		// Echoes the requested ids, not just the ones actually marked, so ids that were already
		// read or unknown still appear.
		return ResponseEntity.ok(ids);
	}

	@RequestMapping(value = "/items/tags", method = GET)
	@ApiOperation("Searches the marketplace for matching tags")
	ResponseEntity<PaginatedTags> searchItemTags(@RequestParam(required = false) String q,
												 Pageable pageable) {
		// q is optional and may be null; it is passed through to the tag search unchanged.
		Page<String> items = apiFactoryProvider.get()
				.map(MarketplaceApiFactory::getMarketApi)
				.map(api -> api.searchItemTags(q, pageable))
				.orElse(Page.empty());
		return ResponseEntity.ok(pageTagFunction.apply(items));
	}

	// Selects one API from the factory via fn; when the provider yields no factory, throws 401
	// with a hint about authentication.
	private <T> T getApi(Function<MarketplaceApiFactory, T> fn) {
		return apiFactoryProvider.get()
				.map(fn)
				.orElseThrow(() -> new APIException(
						"Unable to construct api factory. Is the request authenticated?",
						HttpStatus.UNAUTHORIZED));

	}
}
