/*
 * Maps tracker search results to and from Gloop models. doForward copies eight string fields and
 * uses propertyModelOf to turn each of six typed property maps into an array model of name/value
 * entries. doBackward reads the same keys back and rebuilds the maps with modelToPropertyMap. The
 * key constants are the contract between the two directions, so renaming one changes the model
 * shape that both sides rely on. Callers should check supports before convertTo, which otherwise
 * throws AssertionError.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;
import io.toro.martini.tracker.web.model.SearchDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
final class TrackerSearchDocumentGloopConverter extends Converter<SearchDocument, GloopModel> implements GloopObjectConverter {

  /**
   * Reference given to each model that doForward builds.
   */
  static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.tracker.SearchResultDocument";

  /**
   * Property names in the model; doForward writes each one and doBackward reads it back under the
   * same constant.
   */
  private static final String KEY_INTERNAL_ID = "internalId";
  private static final String KEY_EXTERNAL_ID = "externalId";
  private static final String KEY_DOCUMENT_TYPE_ID = "documentTypeId";
  private static final String KEY_DOCUMENT_TYPE_NAME = "documentTypeName";
  private static final String KEY_STATE_NAME = "stateName";
  private static final String KEY_SENDER_ID = "senderId";
  private static final String KEY_RECEIVER_ID = "receiverId";
  private static final String KEY_USER_NAME = "userName";
  private static final String KEY_STRING_PROPERTIES = "stringProperties";
  private static final String KEY_DATE_PROPERTIES = "dateProperties";
  private static final String KEY_LONG_PROPERTIES = "longProperties";
  private static final String KEY_DOUBLE_PROPERTIES = "doubleProperties";
  private static final String KEY_FLOAT_PROPERTIES = "floatProperties";
  private static final String KEY_INT_PROPERTIES = "intProperties";

  @Override public boolean supports( Class from, Class to ) {
    if( SearchDocument.class.isAssignableFrom( from ) && GloopModel.class.isAssignableFrom( to )
        || GloopModel.class.isAssignableFrom( from ) && SearchDocument.class.isAssignableFrom( to ) ) {
      return true;
    }
    return false;
  }

  /**
   * Both the runtime type of from and the requested target class must match; a SearchDocument
   * requested as anything other than a GloopModel falls through to the AssertionError.
   */
  @Override public Object convertTo( Object from, Class to ) {
    if( from instanceof SearchDocument && GloopModel.class.isAssignableFrom( to ) ) {
      return doForward( ( SearchDocument ) from );
    }
    if( from instanceof GloopModel && SearchDocument.class.isAssignableFrom( to ) ) {
      return doBackward( ( GloopModel ) from );
    }
    throw new AssertionError( "Was supports( Class, Class ) checked before calling this?" );
  }

  @Override protected GloopModel doForward( SearchDocument searchDocument ) {
    // Each property-map getter must return a non-null map, because propertyModelOf iterates it
    // directly.
    return GloopModelBuilder.New( "searchResult" )
        .reference( QUALIFIED_GLOOP_NAME )
        .property( new GloopString( KEY_INTERNAL_ID, searchDocument.getInternalId() ) )
        .property( new GloopString( KEY_EXTERNAL_ID, searchDocument.getExternalId() ) )
        .property( new GloopString( KEY_DOCUMENT_TYPE_ID, searchDocument.getDocumentTypeId() ) )
        .property( new GloopString( KEY_DOCUMENT_TYPE_NAME, searchDocument.getDocumentTypeName() ) )
        .property( new GloopString( KEY_STATE_NAME, searchDocument.getStateName() ) )
        .property( new GloopString( KEY_SENDER_ID, searchDocument.getSenderId() ) )
        .property( new GloopString( KEY_RECEIVER_ID, searchDocument.getReceiverId() ) )
        .property( new GloopString( KEY_USER_NAME, searchDocument.getUserName() ) )
        .property( propertyModelOf( KEY_STRING_PROPERTIES, searchDocument.getDocStringProperties() ) )
        .property( propertyModelOf( KEY_DATE_PROPERTIES, searchDocument.getDocDateProperties() ) )
        .property( propertyModelOf( KEY_LONG_PROPERTIES, searchDocument.getDocLongProperties() ) )
        .property( propertyModelOf( KEY_DOUBLE_PROPERTIES, searchDocument.getDocDoubleProperties() ) )
        .property( propertyModelOf( KEY_FLOAT_PROPERTIES, searchDocument.getDocFloatProperties() ) )
        .property( propertyModelOf( KEY_INT_PROPERTIES, searchDocument.getDocIntProperties() ) )
        .build();
  }

  /**
   * Flattens a map into an array model whose value is a list with one entry per map entry, each
   * entry holding "name" and "value". For example, {"priority": 3} becomes [{name: "priority",
   * value: 3}]. An empty map gives an empty array, and the list follows the map's iteration order.
   */
  static GloopModel propertyModelOf( String key, Map<String, ?> value ) {
    List<Map<String, Object>> properties = new ArrayList<>();
    for( Map.Entry<String, ?> entry : value.entrySet() ) {
      Map<String, Object> property = new HashMap<>();
      property.put( "name", entry.getKey() );
      property.put( "value", entry.getValue() );
      properties.add( property );
    }
    return GloopModelBuilder.New( key )
        .array( true )
        .value( properties )
        .build();
  }

  /**
   * A property array missing from the model becomes an empty map rather than null, so each of the
   * six property setters receives a map.
   */
  @Override protected SearchDocument doBackward( GloopModel model ) {
    SearchDocument searchDocument = new SearchDocument();
    searchDocument.setInternalId( ( String ) model.get( KEY_INTERNAL_ID ) );
    searchDocument.setExternalId( ( String ) model.get( KEY_EXTERNAL_ID ) );
    searchDocument.setDocumentTypeId( ( String ) model.get( KEY_DOCUMENT_TYPE_ID ) );
    searchDocument.setDocumentTypeName( ( String ) model.get( KEY_DOCUMENT_TYPE_NAME ) );
    searchDocument.setStateName( ( String ) model.get( KEY_STATE_NAME ) );
    searchDocument.setSenderId( ( String ) model.get( KEY_SENDER_ID ) );
    searchDocument.setReceiverId( ( String ) model.get( KEY_RECEIVER_ID ) );
    searchDocument.setUserName( ( String ) model.get( KEY_USER_NAME ) );
    Map<String, String> stringProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_STRING_PROPERTIES ), String.class );
    Map<String, Date> dateProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_DATE_PROPERTIES ), Date.class );
    Map<String, Long> longProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_LONG_PROPERTIES ), Long.class );
    Map<String, Double> doubleProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_DOUBLE_PROPERTIES ), Double.class );
    Map<String, Float> floatProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_FLOAT_PROPERTIES ), Float.class );
    Map<String, Integer> intProps = modelToPropertyMap( ( GloopModel ) model.get( KEY_INT_PROPERTIES ), Integer.class );
    searchDocument.setDocStringProperties( stringProps );
    searchDocument.setDocDateProperties( dateProps );
    searchDocument.setDocLongProperties( longProps );
    searchDocument.setDocDoubleProperties( doubleProps );
    searchDocument.setDocFloatProperties( floatProps );
    searchDocument.setDocIntProperties( intProps );
    return searchDocument;
  }

  /**
   * Rebuilds a map from an array model by reading each element's "name" and "value". A null model
   * yields the immutable empty map, so callers cannot add entries to that result. When two
   * elements share a name, the later one overwrites the earlier.
   */
  private <V> Map<String, V> modelToPropertyMap( GloopModel model, Class<V> valueType ) {
    if( model == null ) {
      return Collections.emptyMap();
    }
    Map<String, V> properties = new HashMap<>();
    // The value must be a List; under erasure, each element is cast to GloopModel only as the loop
    // reads it, so an element of another type throws ClassCastException there.
    List<GloopModel> modelProps = ( List<GloopModel> ) model.getValue();
    for( GloopModel property : modelProps ) {
      // A name that is not a String throws ClassCastException here.
      String key = ( String ) property.get( "name" );
      // The cast to V is unchecked under erasure, so a value of another type is not rejected
      // here. It surfaces only when a caller reads it as V.
      Object value = property.get( "value" );
      properties.put( key, ( V ) value );
    }
    return properties;
  }

}
