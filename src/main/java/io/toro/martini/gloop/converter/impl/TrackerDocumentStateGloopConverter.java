/*
 * Converts tracker document states to and from Gloop models, registered as a Spring component.
 * Callers check supports, then call convertTo, which sends a State to doForward and a GloopModel
 * to doBackward. The three key constants tie the property names doForward writes to the ones
 * doBackward reads.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;
import io.toro.martini.tracker.Document;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
final class TrackerDocumentStateGloopConverter extends Converter<Document.State, GloopModel> implements GloopObjectConverter {

  /**
   * Reference set on each model that doForward builds.
   */
  static final String STATE_REFERENCE = "io.toro.martini.tracker.DocumentState";

  private static final String KEY_STATE_ID = "documentStateId";
  private static final String KEY_STATE_NAME = "stateName";
  private static final String KEY_TIME_RECEIVED = "timeReceived";

  @Override public boolean supports( Class from, Class to ) {
    if( Document.State.class.isAssignableFrom( from ) && GloopModel.class.isAssignableFrom( to )
        || GloopModel.class.isAssignableFrom( from ) && Document.State.class.isAssignableFrom( to ) ) {
      return true;
    }
    return false;
  }

  /**
   * Only the runtime type of o picks the direction and the to argument is ignored, so a State
   * always becomes a GloopModel and a GloopModel always becomes a State; any other object throws
   * AssertionError.
   */
  @Override public Object convertTo( Object o, Class to ) {
    if( o instanceof Document.State ) {
      return doForward( ( Document.State ) o );
    }
    if( o instanceof GloopModel ) {
      return doBackward( ( GloopModel ) o );
    }
    throw new AssertionError( "Was supports( Class, Class ) checked before calling this?" );
  }

  @Override protected GloopModel doForward( Document.State state ) {
    final GloopLong documentStateId = new GloopLong( KEY_STATE_ID, state.uid() );
    final GloopString stateName = new GloopString( KEY_STATE_NAME, state.name() );
    // timeReceived is in epoch milliseconds; wrapping it in a Date lets doBackward get the same
    // number back through toInstant().toEpochMilli().
    final GloopDate timeReceived = new GloopDate( KEY_TIME_RECEIVED, new Date( state.timeReceived() ) );
    return GloopModelBuilder.New( "state" )
        .reference( STATE_REFERENCE )
        .property( documentStateId )
        .property( stateName )
        .property( timeReceived )
        .build();
  }

  @Override protected Document.State doBackward( GloopModel model ) {
    // The cast to long unboxes, so a missing id throws NullPointerException and a value that is
    // not a Long throws ClassCastException.
    final long stateId = ( long ) model.get( KEY_STATE_ID );
    final String stateName = ( String ) model.get( KEY_STATE_NAME );
    final Date dateReceived = ( Date ) model.get( KEY_TIME_RECEIVED );
    final long timeReceived = dateReceived.toInstant().toEpochMilli();
    // Only uid, name and timeReceived come from the model; contentSize is always 0 and
    // canBeResubmitted always false, whatever the values on the state that was converted forward.
    return Document.State.builder()
        .uid( stateId )
        .name( stateName )
        .contentSize( 0 )
        .timeReceived( timeReceived )
        .canBeResubmitted( false )
        .build();
  }

}
