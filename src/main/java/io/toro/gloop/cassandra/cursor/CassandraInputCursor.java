/*
 * Walks a Cassandra driver ResultSet as a gloop cursor: each nextRecord call turns the next Row
 * into a GloopModel, which getValue returns until the cursor advances again.
 */
package io.toro.gloop.cassandra.cursor;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import io.toro.gloop.cassandra.GloopCassandraUtils;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.AbstractGloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.util.Iterator;

public class CassandraInputCursor extends AbstractGloopCursor {

    Iterator<Row> iterator;
    GloopExecutionContext context;
    private GloopModel modelTemplate;
    private GloopModel currentRow = null;

    public CassandraInputCursor(GloopModel modelTemplate, ResultSet resultSet, GloopExecutionContext context) {
        super(context);
        this.modelTemplate = modelTemplate;
        this.iterator = resultSet.iterator();
        this.context = context;
    }

    public boolean hasNext() {
        boolean hasNext = this.iterator.hasNext();
        // Any hasNext call that finds no rows left closes the cursor, including the check inside
        // nextRecord.
        if(!hasNext)
            close();
        return hasNext;
    }

    @Override
    public void nextRecord() {
        super.nextRecord();
        // Once rows run out, currentRow becomes null, so getValue returns null after the end.
        if(hasNext()) {
            // Without a template, each row gets a fresh model named "cassandraRow"; otherwise each
            // row starts from a clone of the template.
            if(this.modelTemplate == null)
                currentRow = new GloopModel("cassandraRow", true);
            else
                currentRow = (GloopModel) modelTemplate.clone();

            Row row = iterator.next();
            // Values are read by position, so index runs in step with the column definitions; the
            // third definition reads row.getObject(2).
            int index = 0;
            for(ColumnDefinitions.Definition def : row.getColumnDefinitions().asList())
                currentRow.put(def.getName(), GloopCassandraUtils.toGloopObject(def.getName(), def.getType(), row.getObject(index++)));
        }
        else
            currentRow = null;
    }

    public Object getValue() {
        return currentRow;
    }
}
