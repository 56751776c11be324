/*
 * Builds a Solr schema from a Gloop model's properties and turns it into a live IndexSchema.
 * modelToSolrSchema uses getFields to map each property to a Field, which carries its name, type,
 * flags and choices, and adds the "text", "id" and "_version_" fields. It then writes one field
 * element and one copyField per field, and generateFieldTypes turns the collected type names into
 * fieldType elements. Fields with a fixed choice list also go into a second "enumsConfig"
 * document. apply serializes both documents and passes them to RawSchemaToIndexSchema, resolved
 * against the instance directory given at construction.
 */
package io.toro.martini.coder.development.impl.gloop.command.solr;

import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.solr.util.RawSchema;
import io.toro.martini.solr.util.RawSchemaToIndexSchema;
import io.toro.martini.util.ApplicationLogger;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.solr.schema.IndexSchema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transforms a Gloop Model to a Solr Schema (i.e. Index Schema).
 */
final class GloopModelToIndexSchema implements
        Function<GloopModel, IndexSchema> {

    /**
     * Marks entries in the collected type list that stand for enum types, so generateFieldTypes
     * can tell them from plain type names such as "string".
     */
    private final static String ENUM_PREFIX = "enum_";

    static final String ENUM_CONFIG_ELEMENT_NAME = "enumsConfig";
    /**
     * Evaluates to "enumsConfig.xml". It is the resource key in apply, the enumsConfig attribute
     * of each enum fieldType, and the file name the schema writer saves.
     */
    static final String ENUM_CONFIG_FILE_NAME
            = String.format("%s.xml", ENUM_CONFIG_ELEMENT_NAME);

    private final ApplicationLogger logger =
            new ApplicationLogger(this.getClass());

    /**
     * Instance directory passed to RawSchemaToIndexSchema. It is non-null after construction.
     */
    private final Path solrInstanceDir;

    /**
     * @param solrInstanceDir the Solr instance directory
     */
    GloopModelToIndexSchema(Path solrInstanceDir) {
        this.solrInstanceDir = Objects
                .requireNonNull(solrInstanceDir, "solrInstanceDir is null");
    }

    /**
     * Serializes the generated documents and builds the schema. Any checked or unchecked failure
     * along the way comes out as a RuntimeException that wraps the cause.
     */
    @Override
    public IndexSchema apply(GloopModel model) {

        // Stays null unless the schema uses an enum type, so a schema without enums is built with
        // no extra resources.
        Map<String, String> resources = null;

        try {

            SolrSchema generatedDocuments = modelToSolrSchema(model);
            Document schemaDocument = generatedDocuments.getSchema();
            Document enumConfigDocument = generatedDocuments.getEnumsConfig();

            String schema = documentToString(schemaDocument);
            String enumConfig = documentToString(enumConfigDocument);

            // "solr.EnumField" appears in the text only when generateFieldTypes emitted an enum
            // fieldType. Only then is the enum config attached, under the file name that those
            // fieldTypes point to.
            if (schema.contains("EnumField")) {
                resources = new HashMap<>();
                resources.put(ENUM_CONFIG_FILE_NAME, enumConfig);
            }

            return new RawSchemaToIndexSchema(
                    solrInstanceDir).apply(new RawSchema(schema, resources));

        } catch (Exception ex) {

            throw new RuntimeException(ex);
        }
    }

    /**
     * Assembles the schema DOM in a fixed order: schema root with name and version, an empty types
     * container, then fields, then copyFields and uniqueKey. Field types are collected while
     * fields are walked and are added to the types container afterwards, so they still serialize
     * before the fields.
     */
    private SolrSchema modelToSolrSchema(GloopModel model)
        throws Exception {

        DocumentBuilderFactory docFactory =
                DocumentBuilderFactory.newInstance();

        DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

        // Parent
        Document solrSchema = documentBuilder.newDocument();
        Element schema = solrSchema.createElement("schema");
        solrSchema.appendChild(schema);

        // Attributes
        String modelName = model.getName();
        // Prefers the name of the referenced model. If reading it throws for any reason, the
        // model's own name set just above is kept.
        try {
            modelName = model.getReferenceModel().getName();
        } catch (Exception ex) { }

        schema.setAttribute("name", modelName);
        schema.setAttribute("version", "1.0");

        // Types
        Element types = solrSchema.createElement("types");
        schema.appendChild(types);

        // Fields
        Element fields = solrSchema.createElement("fields");
        schema.appendChild(fields);

        // Type names in first-seen order without duplicates. Each enum field adds its own
        // "enum_"-prefixed entry instead of its raw type.
        List<String> typesList = new ArrayList<>();

        // The field map comes from a HashMap, so field and copyField elements follow hash order,
        // not the order of the model's properties.
        Map<String, Field> fieldMap = getFields(model.getName(),
                model.getGloopProperties());

        // Fields that get an enum definition in the separate enum config document, in the same
        // order as their enum_ types.
        List<Field> enumFields = new ArrayList<>();

        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {

            String fieldName = entry.getKey();
            Field field = entry.getValue();

            // For a choices field named "status", "enum_status" is added. The field's own type
            // attribute below is then set to "status", which is the name generateFieldTypes gives
            // that fieldType after stripping the prefix.
            if (field.hasChoices()) {

                typesList.add(new StringBuilder(ENUM_PREFIX)
                        .append(fieldName).toString());

                enumFields.add(field);

            } else if (!typesList.contains(field.getFieldType())) {

                typesList.add(field.getFieldType());
            }

            Element fieldElement = solrSchema.createElement("field");
            fields.appendChild(fieldElement);
            fieldElement.setAttribute("name", field.getFieldName());

            if (field.hasChoices()) {

                fieldElement.setAttribute("type", field.getFieldName());

            } else {

                fieldElement.setAttribute("type", field.getFieldType());
            }

            fieldElement.setAttribute("indexed", String.valueOf(
                    field.isIndex()));

            fieldElement.setAttribute("stored", String.valueOf(
                    field.isStored()));

            fieldElement.setAttribute("required", String.valueOf(
                    field.isRequired()));

            fieldElement.setAttribute("multiValued", String.valueOf(
                    field.isMultiValued()));

            // Every field except "text" itself, including "id" and "_version_", is copied into the
            // catch-all "text" field. Skipping "text" avoids a copyField from the field to itself.
            if (!field.getFieldName().equals("text")) {

                Element copyField = solrSchema.createElement("copyField");
                schema.appendChild(copyField);
                copyField.setAttribute("dest", "text");
                copyField.setAttribute("source", field.getFieldName());
            }
        }

        // The "text" entry in typesList is skipped there and replaced by one fixed, analyzed
        // "text" fieldType, so that type is emitted exactly once.
        List<Element> fieldTypes = generateFieldTypes(typesList, solrSchema);

        fieldTypes.forEach(
                fieldTypeElement -> types.appendChild(fieldTypeElement));

        // Built even when enumFields is empty. In that case it holds only an empty enumsConfig
        // root, and apply never attaches it.
        Document enumConfig = generateEnumConfig(enumFields);

        // Unique key
        Element uniqueKey = solrSchema.createElement("uniqueKey");
        // The unique key is always "id". getFields guarantees that a field of that name exists.
        schema.appendChild(uniqueKey);
        uniqueKey.appendChild(solrSchema.createTextNode("id"));

        return new SolrSchema(solrSchema, enumConfig);
    }

    /**
     * @param properties {@code List<GloopObject>}
     * @return {@code Map<String, Field>}
     */
    private Map<String, Field> getFields(String modelName,
                                         List<GloopObject> properties) {

        // Keyed by property name, so a later property with the same name replaces an earlier one.
        Map<String, Field> fields = new HashMap<>();

        for (GloopObject property : properties) {

            // Nested models have no flat Solr field equivalent. They are logged and left out of
            // the schema.
            if (property instanceof GloopModel) {

                logger.warn("GloopModels are not supported. "
                        + "Skipping property...");

                continue;
            }

            Field field = new Field(modelName);

            String fieldType = property.getType();

            if (property instanceof GloopChoicesObject) {

                GloopChoicesObject choicesObject =
                        ((GloopChoicesObject) property);

                // A choices property becomes an enum only if its list is closed and non-empty. If
                // other values are allowed, or the list is empty, it keeps its ordinary Gloop
                // type.
                if (!choicesObject.isAllowOtherValues()
                        && choicesObject.getChoices().size() > 0) {

                    // The type becomes the property's own name, so each enum gets its own
                    // fieldType instead of sharing one by Gloop type.
                    fieldType = property.getName();

                    field.setChoices(choicesObject
                            .getChoices());
                }
            }

            field.setFieldName(property.getName());
            field.setFieldType(fieldType);
            field.setIndex(true);
            field.setStored(true);
            // Nullable properties become optional Solr fields. Array properties become
            // multiValued.
            field.setRequired(!property.isAllowNull());
            field.setMultiValued(property.isArray());

            fields.put(field.fieldName, field);
        }

        // A catch-all "text" field, multi-valued and not stored, is added unless the model already
        // has a property called "text". It collects every other field through copyField.
        if (!fields.containsKey("text")) {

            Field textField = new Field(modelName);
            textField.setFieldName("text");
            textField.setFieldType("text");
            textField.setIndex(true);
            textField.setMultiValued(true);
            textField.setStored(false);

            fields.put("text", textField);
        }

        // A string "id" is added when the model has none, because the schema's uniqueKey always
        // names "id".
        if (!fields.containsKey("id")) {

            Field idField = new Field(modelName);
            idField.setFieldName("id");
            idField.setFieldType("string");
            idField.setIndex(true);
            idField.setMultiValued(false);
            idField.setStored(true);

            fields.put("id", idField);
        }

        // "_version_" is always put in. Unlike "text" and "id", it overwrites any model property
        // of the same name.
        Field versionField = new Field(modelName);
        versionField.setFieldName("_version_");
        versionField.setFieldType("long");
        versionField.setIndex(true);
        versionField.setMultiValued(false);
        versionField.setStored(true);

        fields.put("_version_", versionField);

        return fields;
    }

    /**
     * Produces an enumsConfig root with one enum element per field, named after the field, and one
     * value element per choice. A choice is written with String.valueOf, so a null choice becomes
     * the text "null".
     */
    private Document generateEnumConfig(List<Field> enumFields)
            throws Exception {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory
                .newInstance();

        DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

        Document document = documentBuilder.newDocument();
        Element enumsConfig = document.createElement(ENUM_CONFIG_ELEMENT_NAME);
        document.appendChild(enumsConfig);

        enumFields.forEach(field -> {

            Element enumField = document.createElement("enum");
            enumsConfig.appendChild(enumField);

            enumField.setAttribute("name", field.getFieldName());

            field.getChoices().forEach(choice -> {

                Element value = document.createElement("value");
                enumField.appendChild(value);
                value.appendChild(document.createTextNode(String.valueOf(choice)));
            });
        });

        return document;
    }

    /**
     * Serializes with an XML declaration, UTF-8 encoding and 4-space indentation. The
     * indent-amount key is the Apache XSLT processor's extension property. Any transformer failure
     * is rethrown unchecked.
     */
    private String documentToString(Document doc) {

        try {

            StringWriter sw = new StringWriter();

            TransformerFactory tf = TransformerFactory.newInstance();

            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount",
                    "4");

            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(sw));

            return sw.toString();

        } catch (Exception ex) {

            throw new RuntimeException("Error converting to String", ex);
        }
    }

    /**
     * Maps each collected type name to a fieldType element. Enum entries become solr.EnumField.
     * Known Gloop type names map to Solr point, string, bool or binary classes. Anything else
     * falls back to solr.TextField, and the "text" type is built separately at the end.
     */
    private List<Element> generateFieldTypes(List<String> typeSet,
                                             Document document) {

        List<Element> fieldTypes = new ArrayList<>();

        for (String type : typeSet) {

            // "text" is skipped here because the analyzed definition appended after the loop must
            // be the only fieldType named "text".
            if (type.equals("text")) {
                continue;
            }

            String fieldName = type;
            String fieldClass;
            String enumName = "";

            boolean isEnum = type.startsWith(ENUM_PREFIX);

            if (isEnum) {

                fieldClass = "solr.EnumField";
                // "enum_status" becomes fieldType and enum name "status", matching both the
                // field's type attribute and the enum element's name in the enum config.
                fieldName = type.substring(ENUM_PREFIX.length());
                enumName = fieldName;

            } else {

                switch (type) {

                case "string":
                    fieldClass = "solr.StrField";
                    break;

                case "character":
                    fieldClass = "solr.StrField";
                    break;

                case "date":
                    fieldClass = "solr.DatePointField";
                    break;

                /* Integers */
                case "integer":
                    fieldClass = "solr.IntPointField";
                    break;
                case "byte":
                    fieldClass = "solr.IntPointField";
                    break;
                case "short":
                    fieldClass = "solr.IntPointField";
                    break;

                /* Doubles */
                case "double":
                    fieldClass = "solr.DoublePointField";
                    break;
                // bigInteger and bigDecimal are stored as doubles, like double.
                case "bigInteger":
                    fieldClass = "solr.DoublePointField";
                    break;
                case "bigDecimal":
                    fieldClass = "solr.DoublePointField";
                    break;

                /* Long */
                case "long":
                    fieldClass = "solr.LongPointField";
                    break;

                /* Float */
                case "float":
                    fieldClass = "solr.FloatPointField";
                    break;

                case "boolean":
                    fieldClass = "solr.BoolField";
                    break;

                case "byte[]":
                    fieldClass = "solr.BinaryField";
                    break;

                // Any type not matched above, such as a type taken from a non-enum choices
                // property or an unknown Gloop type, is indexed as plain text with no analyzer.
                default:
                    fieldClass = "solr.TextField";
                }
            }

            Element fieldType = document.createElement("fieldType");
            fieldTypes.add(fieldType);

            fieldType.setAttribute("name", fieldName);
            fieldType.setAttribute("class", fieldClass);

            // An enum fieldType must name the config file and the enum inside it. Both must match
            // what generateEnumConfig writes.
            if (isEnum) {

                fieldType.setAttribute("enumsConfig", ENUM_CONFIG_FILE_NAME);
                fieldType.setAttribute("enumName", enumName);
            }
        }

        /*
         * - Single non-enum type "text"
         */

        Element fieldType = document.createElement("fieldType");
        // Always appended, even when no field uses "text", so the catch-all field's type always
        // resolves.
        fieldTypes.add(fieldType);

        fieldType.setAttribute("class", "solr.TextField");
        fieldType.setAttribute("name", "text");
        // Keeps phrase matches from spanning two separate values of this multi-valued field.
        fieldType.setAttribute("positionIncrementGap", "100");

        Element indexAnalyzer = document.createElement("analyzer");
        fieldType.appendChild(indexAnalyzer);

        indexAnalyzer.setAttribute("type", "index");

        Element indexTokenizer = document.createElement("tokenizer");
        indexAnalyzer.appendChild(indexTokenizer);

        indexTokenizer.setAttribute("class",
                "solr.WhitespaceTokenizerFactory");

        Element indexFilter = document.createElement("filter");
        indexAnalyzer.appendChild(indexFilter);

        // On the index side, word and number parts are also joined. For example, "Wi-Fi" is
        // indexed as "Wi", "Fi" and "WiFi", so a query for either the split or the joined form can
        // match.
        indexFilter.setAttribute("catenateAll", "0");
        indexFilter.setAttribute("catenateNumbers", "1");
        indexFilter.setAttribute("catenateWords", "1");
        indexFilter.setAttribute("class",
                "solr.WordDelimiterGraphFilterFactory");

        indexFilter.setAttribute("generateNumberParts", "1");
        indexFilter.setAttribute("generateWordParts", "1");
        indexFilter.setAttribute("splitOnCaseChange", "1");

        // Lower-cased as the query side is, so terms match whatever their case
        Element indexFilter2 = document.createElement("filter");
        indexAnalyzer.appendChild(indexFilter2);
        indexFilter2.setAttribute("class", "solr.LowerCaseFilterFactory");

        Element queryAnalyzer = document.createElement("analyzer");
        queryAnalyzer.setAttribute("type", "query");
        fieldType.appendChild(queryAnalyzer);

        Element queryTokenizer = document.createElement("tokenizer");
        queryAnalyzer.appendChild(queryTokenizer);

        queryTokenizer.setAttribute("class",
                "solr.WhitespaceTokenizerFactory");

        Element queryFilter = document.createElement("filter");
        queryAnalyzer.appendChild(queryFilter);

        // The query side only splits and does not join parts. The joined forms it might need were
        // already put into the index.
        queryFilter.setAttribute("catenateAll", "0");
        queryFilter.setAttribute("catenateNumbers", "0");
        queryFilter.setAttribute("catenateWords", "0");

        queryFilter.setAttribute("class",
                "solr.WordDelimiterGraphFilterFactory");

        queryFilter.setAttribute("generateNumberParts", "1");
        queryFilter.setAttribute("generateWordParts", "1");
        queryFilter.setAttribute("splitOnCaseChange", "1");

        Element queryFilter2 = document.createElement("filter");
        queryAnalyzer.appendChild(queryFilter2);
        queryFilter2.setAttribute("class", "solr.LowerCaseFilterFactory");

        return fieldTypes;
    }

    /**
     * Represents a Solr {@code <field>} element.
     */
    private class Field {

        /**
         * Set from the name passed to getFields.
         */
        private final String modelName;

        private String fieldName;
        private String fieldType;
        private boolean index;
        private boolean stored;
        private boolean required;
        private boolean multiValued;

        /**
         * Non-null and non-empty only for properties whose closed choice list was copied in
         * getFields.
         */
        private Set<?> choices;

        public Field(String modelName) {
            this.modelName = modelName;
        }

        public String getModelName() {
            return modelName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public boolean isIndex() {
            return index;
        }

        public void setIndex(boolean index) {
            this.index = index;
        }

        public boolean isStored() {
            return stored;
        }

        public void setStored(boolean stored) {
            this.stored = stored;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isMultiValued() {
            return multiValued;
        }

        public void setMultiValued(boolean multiValued) {
            this.multiValued = multiValued;
        }

        /**
         * False for both null and an empty set. A field with an empty choice list is never treated
         * as an enum.
         */
        public boolean hasChoices() {

            return (choices != null && !choices.isEmpty());
        }

        public Set<?> getChoices() {
            return choices;
        }

        public void setChoices(Set<?> choices) {
            this.choices = choices;
        }
    }

    /**
     * Pairs the schema DOM with its enum config DOM so modelToSolrSchema can return both to apply.
     */
    private class SolrSchema {

        final Document schema;
        final Document enumsConfig;

        public SolrSchema(Document schema, Document enumsConfig) {
            this.schema = schema;
            this.enumsConfig = enumsConfig;
        }

        public Document getSchema() {
            return schema;
        }

        public Document getEnumsConfig() {
            return enumsConfig;
        }
    }
}
