/*
 * Reads and writes package descriptors as XML through the DOM API. from parses the stream, routes
 * the old root form to the backward-compatible converter, reads the identity (name, marketplace
 * id, version) itself and hands every other section to readSections. to builds a DOM document from
 * a PackageConfig and serializes it with an indenting transformer. The static helpers child,
 * childText, attribute and readSections are package-visible rather than private. Every reader
 * treats a blank value like a missing one.
 */
package io.toro.martini.ipackage;

import io.toro.martini.broker.JmsDestination;
import io.toro.martini.solr.SolrCore;
import io.toro.martini.solr.SolrFeatureConfig;
import io.toro.martini.tomcat.TomcatFeatureConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Supplies the package descriptor serializer. A descriptor ({@code package.xml}) reads:
 * <pre>{@code
 * <package>
 *     <name>orders</name>
 *     <marketplace-id>orders</marketplace-id>
 *     <version>1.0.0</version>
 *     <state-on-startup>STARTED</state-on-startup>
 *     <documentation-page>https://example.com/orders</documentation-page>
 *     <dependencies>
 *         <dependency name="customers" version="1.+"/>
 *     </dependencies>
 *     <startup-services>
 *         <service>groovy:orders.Hooks#public static void orders.Hooks.started(io.toro.martini.ipackage.MartiniPackage)</service>
 *     </startup-services>
 *     <shutdown-services>
 *         <service>groovy:orders.Hooks#public static void orders.Hooks.stopping(io.toro.martini.ipackage.MartiniPackage)</service>
 *     </shutdown-services>
 *     <web context-path="/orders"/>
 *     <jms-destinations>
 *         <destination type="QUEUE" name="orders"/>
 *     </jms-destinations>
 *     <solr-cores>
 *         <core name="orders"/>
 *     </solr-cores>
 * </package>
 * }</pre>
 * Every element but the root is optional: the name defaults to the package's folder name, the
 * state on startup to STARTED, and a missing section means none. A startup or shutdown service is
 * {@code <type>:<group>#<full service name>} (see {@link io.toro.martini.service.ServiceMeta}); an
 * entry not of that form is skipped with a warning. A descriptor whose root is the
 * old {@code <martini-package>} form is read through {@link MartiniPackageBackwardCompatibleConverter}.
 */
final class DefaultPackageSerializerProvider implements Supplier<MartiniPackageSerializer> {

    /**
     * Root element name that to writes and that from requires for the current form.
     */
    static final String ROOT = "package";

    @Override
    public MartiniPackageSerializer get() {
        return new XmlPackageSerializer();
    }

    /**
     * Reads the sections every descriptor form shares (all but the identity) into the builder.
     */
    static DefaultPackageConfig.Builder readSections(Element root, DefaultPackageConfig.Builder builder)
            throws MartiniPackageConversionException {
        // Uppercased with Locale.ENGLISH so the match does not depend on the default locale:
        // 'started' reads as STARTED, and an unknown word becomes a conversion error. Missing or
        // blank leaves the builder's default.
        String state = childText(root, "state-on-startup");
        if (state != null) {
            try {
                builder.stateOnStartup(PackageState.valueOf(state.toUpperCase(Locale.ENGLISH)));
            } catch (IllegalArgumentException e) {
                throw new MartiniPackageConversionException("Unknown state-on-startup '" + state + "'", e);
            }
        }

        String documentation = childText(root, "documentation-page");
        if (documentation != null) {
            try {
                // Any string java.net.URI accepts is taken, including a relative one; only syntax
                // errors are rejected.
                builder.packageDocumentationUri(new URI(documentation));
            } catch (URISyntaxException e) {
                throw new MartiniPackageConversionException("Invalid documentation-page '" + documentation + "'", e);
            }
        }

        // An insertion-ordered set, so dependencies keep document order and an entry equal to an
        // earlier one is dropped. The version attribute is optional and null when blank.
        Set<PackageDependency> dependencies = new LinkedHashSet<>();
        for (Element dependency : items(root, "dependencies", "dependency")) {
            dependencies.add(new PackageDependency(requiredAttribute(dependency, "name"), attribute(dependency, "version")));
        }
        // Always set, possibly to an empty set.
        builder.packageDependencies(dependencies);

        // Each service is taken as trimmed text in document order, and blank entries are dropped.
        builder.startUpServices(texts(root, "startup-services", "service"));
        builder.shutdownServices(texts(root, "shutdown-services", "service"));

        Element web = child(root, "web");
        // A <web> element must carry context-path, otherwise conversion fails.
        if (web != null) {
            builder.putFeatureMetadata(new TomcatFeatureConfig(requiredAttribute(web, "context-path")));
        }

        Element jms = child(root, "jms-destinations");
        // The section's presence, not its content, adds the feature: an empty <jms-destinations/>
        // yields a JMS feature with no destinations, while a missing one adds none. Solr cores
        // below follow the same rule.
        if (jms != null) {
            Set<JmsDestination> destinations = new LinkedHashSet<>();
            for (Element destination : items(root, "jms-destinations", "destination")) {
                String type = requiredAttribute(destination, "type");
                try {
                    // The type is matched case-insensitively, so queue reads as QUEUE; an
                    // IllegalArgumentException here is rethrown as a conversion error naming the
                    // type.
                    destinations.add(JmsDestination.create(JmsDestination.Type.valueOf(type.toUpperCase(Locale.ENGLISH)),
                            requiredAttribute(destination, "name")));
                } catch (IllegalArgumentException e) {
                    throw new MartiniPackageConversionException("Unknown JMS destination type '" + type + "'", e);
                }
            }
            builder.putFeatureMetadata(new JmsFeatureConfig(destinations));
        }

        Element solr = child(root, "solr-cores");
        if (solr != null) {
            Set<SolrCore> cores = new LinkedHashSet<>();
            for (Element core : items(root, "solr-cores", "core")) {
                cores.add(new SolrCore(requiredAttribute(core, "name")));
            }
            builder.putFeatureMetadata(new SolrFeatureConfig(cores));
        }
        return builder;
    }

    /**
     * Returns the first direct child element with that tag name, or null. Text, comments and
     * deeper descendants are ignored, and names are compared exactly as written.
     */
    static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the trimmed text of the child element, or null when it is missing or empty
     */
    static String childText(Element parent, String name) {
        Element child = child(parent, name);
        if (child == null) {
            return null;
        }
        // getTextContent also includes the text of any nested elements.
        String text = child.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    static String attribute(Element element, String name) {
        // DOM returns the empty string for a missing attribute, so missing and blank both map to
        // null here.
        String value = element.getAttribute(name).trim();
        return value.isEmpty() ? null : value;
    }

    private static String requiredAttribute(Element element, String name) throws MartiniPackageConversionException {
        String value = attribute(element, name);
        if (value == null) {
            throw new MartiniPackageConversionException("Element <" + element.getNodeName() + "> needs attribute '"
                    + name + "'");
        }
        return value;
    }

    /**
     * The section is found through child, so only the first section element of that name is read;
     * a missing section gives an empty list.
     */
    private static List<Element> items(Element root, String section, String item) {
        List<Element> items = new ArrayList<>();
        Element parent = child(root, section);
        if (parent == null) {
            return items;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && item.equals(node.getNodeName())) {
                items.add((Element) node);
            }
        }
        return items;
    }

    private static List<String> texts(Element root, String section, String item) {
        List<String> texts = new ArrayList<>();
        for (Element element : items(root, section, item)) {
            String text = element.getTextContent().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    private static final class XmlPackageSerializer implements MartiniPackageSerializer {

        private static final Logger logger = LoggerFactory.getLogger(XmlPackageSerializer.class);

        private final MartiniPackageBackwardCompatibleConverter backwardCompatibleConverter =
                new MartiniPackageBackwardCompatibleConverter();

        @Override
        public PackageConfig from(String packageName, InputStream inputStream) throws MartiniPackageConversionException {
            Element root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded; every other parser setting stays at the
                // factory default.
                factory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                root = documentBuilder.parse(inputStream).getDocumentElement();
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new MartiniPackageConversionException("Unable to read the descriptor of Martini Package '"
                        + packageName + "': " + e.getMessage(), e);
            }

            // Checked before the root name test, so the old form never reaches that check.
            if (backwardCompatibleConverter.supports(root)) {
                return backwardCompatibleConverter.convert(packageName, root);
            }
            if (!ROOT.equals(root.getNodeName())) {
                throw new MartiniPackageConversionException("The descriptor of Martini Package '" + packageName
                        + "' has root element <" + root.getNodeName() + ">, expected <" + ROOT + ">");
            }

            // A missing or blank <name> falls back to packageName; the marketplace id and version
            // may be null.
            String name = childText(root, "name");
            PackageDescriptor descriptor = new PackageDescriptor.Builder(name == null ? packageName : name,
                    childText(root, "marketplace-id"))
                    .version(childText(root, "version"))
                    .build();
            return readSections(root, new DefaultPackageConfig.Builder(descriptor)).build();
        }

        @Override
        public String to(PackageConfig config) {
            try {
                // text skips null values, so optional fields absent from the config leave no
                // element.
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element root = document.createElement(ROOT);
                document.appendChild(root);

                text(root, "name", config.getName());
                text(root, "marketplace-id", config.getMarketplaceId());
                text(root, "version", config.getVersion());
                // A null state is omitted, and from then reads it back with the default state.
                text(root, "state-on-startup", config.getStateOnStartup() == null ? null : config.getStateOnStartup().name());
                text(root, "documentation-page", config.getPackageDocumentationUri().map(URI::toString).orElse(null));

                // An empty dependency set writes no section at all, and a null version writes no
                // attribute.
                if (!config.getPackageDependencies().isEmpty()) {
                    Element dependencies = element(root, "dependencies");
                    for (PackageDependency dependency : config.getPackageDependencies()) {
                        Element element = element(dependencies, "dependency");
                        element.setAttribute("name", dependency.getName());
                        if (dependency.getVersion() != null) {
                            element.setAttribute("version", dependency.getVersion());
                        }
                    }
                }
                services(root, "startup-services", config.getStartUpServices());
                services(root, "shutdown-services", config.getShutdownServices());

                // Only Tomcat, JMS and Solr configs have an element. Any other is logged and left
                // out, so it does not survive a write followed by a read.
                for (FeatureConfig featureConfig : config.getFeatureConfigs().values()) {
                    if (featureConfig instanceof TomcatFeatureConfig) {
                        element(root, "web").setAttribute("context-path",
                                ((TomcatFeatureConfig) featureConfig).getWebContextPath());
                    } else if (featureConfig instanceof JmsFeatureConfig) {
                        Element destinations = element(root, "jms-destinations");
                        for (JmsDestination destination : ((JmsFeatureConfig) featureConfig).getJmsDestinations()) {
                            Element element = element(destinations, "destination");
                            element.setAttribute("type", destination.getType().name());
                            element.setAttribute("name", destination.getName());
                        }
                    } else if (featureConfig instanceof SolrFeatureConfig) {
                        Element cores = element(root, "solr-cores");
                        for (SolrCore core : ((SolrFeatureConfig) featureConfig).getSolrCores()) {
                            element(cores, "core").setAttribute("name", core.getName());
                        }
                    } else {
                        logger.warn("Feature config '{}' of Martini Package '{}' has no descriptor form and is not written",
                                featureConfig.getClass().getName(), config.getName());
                    }
                }

                // Output is indented, four spaces per level where the transformer supports the
                // indent-amount property, and the header declares UTF-8.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(document), new StreamResult(writer));
                return writer.toString();
            } catch (ParserConfigurationException | TransformerException e) {
                throw new IllegalStateException("Unable to write the descriptor of Martini Package '" + config.getName() + "'", e);
            }
        }

        private static Element element(Element parent, String name) {
            // Creates the element in the parent's own document and appends it last, so children
            // appear in call order.
            Element element = parent.getOwnerDocument().createElement(name);
            parent.appendChild(element);
            return element;
        }

        private static void text(Element parent, String name, String value) {
            if (value != null) {
                element(parent, name).setTextContent(value);
            }
        }

        private static void services(Element root, String section, List<String> services) {
            // An empty list writes no section, which from reads back as no services.
            if (services.isEmpty()) {
                return;
            }
            Element parent = element(root, section);
            for (String service : services) {
                element(parent, "service").setTextContent(service);
            }
        }
    }
}
