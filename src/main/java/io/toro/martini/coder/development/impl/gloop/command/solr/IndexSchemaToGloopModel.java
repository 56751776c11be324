/*
 * Builds a Gloop model from a parsed Solr IndexSchema, turning each stored field except
 * "_version_" into a child property. parseSchemaField picks the Gloop type from the field's Solr
 * class and copies the name, required, multi-valued and default-value settings. apply then makes
 * the unique key field optional and nullable, names the model after the schema, and allows extra
 * properties when the schema has dynamic fields.
 */
package io.toro.martini.coder.development.impl.gloop.command.solr;

import com.google.common.base.Strings;

import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopFloat;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.schema.BoolField;
import org.apache.solr.schema.DatePointField;
import org.apache.solr.schema.DoublePointField;
import org.apache.solr.schema.EnumFieldType;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.FloatPointField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.IntPointField;
import org.apache.solr.schema.LongPointField;
import org.apache.solr.schema.SchemaField;

/**
 * Transforms a Solr Schema (i.e. Index Schema) to a Gloop Model.
 */
final class IndexSchemaToGloopModel
 implements Function<IndexSchema, GloopModel> {

    /**
     * The model is named from the schema name with its first letter capitalized plus "Document",
     * so a schema named "product" gives "ProductDocument".
     */
    @Override
    public GloopModel apply(IndexSchema schema) {

        GloopModel result = new GloopModel();
        String schemaName = StringUtils.capitalize(schema.getSchemaName());

        for (Map.Entry<String, SchemaField> entry
                : schema.getFields().entrySet()) {

            SchemaField schemaField = entry.getValue();

            // Fields that are not stored cannot be returned by Solr, and "_version_" is
            // Solr-managed, so neither becomes a model property.
            if (!schemaField.stored()
                    || schemaField.getName().equals("_version_")) {
                continue;
            }

            GloopObject gobject = parseSchemaField(schemaField);

            // The unique key field's settings from parseSchemaField are overridden here, so it is
            // always optional and nullable in the model, whatever the schema says.
            if (schemaField == schema.getUniqueKeyField()) {

                gobject.setRequired(false);
                gobject.setAllowNull(true);
            }

            result.addChild(gobject);
        }

        result.setName(String.format("%sDocument", schemaName));

        // Dynamic fields let documents carry field names not listed in the schema, so the model
        // then accepts properties it does not declare.
        if (schema.getDynamicFields().length > 0) {
            result.setAllowExtraProperties(true);
        }

        return result;
    }

    /**
     * The first matching type check wins. Enum fields become strings limited to the enum's names,
     * in the mapping's iteration order. Any Solr class not listed here, including string and text
     * types, also becomes a GloopString.
     */
    @SuppressWarnings("unchecked")
    public GloopObject parseSchemaField(SchemaField schemaField) {

        FieldType type = schemaField.getType();
        GloopObject newProperty;

        if (type instanceof EnumFieldType) {

            EnumFieldType field = ((EnumFieldType) type);
            GloopString gloopString = new GloopString();

            field.getEnumMapping().enumStringToIntMap
                    .forEach((k, v) -> gloopString.addChoice(k));

            newProperty = gloopString;

        } else if (type instanceof BoolField) {

            newProperty = new GloopBoolean();

        } else if (type instanceof DatePointField) {

            newProperty = new GloopDate();

        } else if (type instanceof DoublePointField) {

            newProperty = new GloopDouble();

        } else if (type instanceof FloatPointField) {

            newProperty = new GloopFloat();

        } else if (type instanceof IntPointField) {

            newProperty = new GloopInteger();

        } else if (type instanceof LongPointField) {

            newProperty = new GloopLong();

        } else {

            newProperty = new GloopString();
        }

        // Attributes
        newProperty.setName(schemaField.getName());
        newProperty.setRequired(schemaField.isRequired());
        newProperty.setArray(schemaField.multiValued());

        // A default is copied only when the schema gives a non-empty one, so the Gloop property
        // keeps its own default otherwise.
        if (!Strings.isNullOrEmpty(schemaField.getDefaultValue())) {
            newProperty.setDefaultValue(schemaField.getDefaultValue());
        }

        return newProperty;
    }
}
