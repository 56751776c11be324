/*
 * Derives Gloop input and output models for a SQL service by preparing its statement on a JDBC
 * connection and reading JDBC metadata without executing it. parseQuery turns named parameters
 * into input properties and, for queries, result columns into an array cursor model. getIOModels
 * then reshapes those two models by SQL service type, adding control properties such as $limit,
 * $batchSize or $getGeneratedKeys. The statement and connection are opened and closed within each
 * parseQuery call.
 */
package io.toro.gloop.database;

import io.toro.gloop.cursor.jdbc.JDBCBatchGloopCursor;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.builder.GloopBooleanBuilder;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.sql.SqlServiceType;
import io.toro.martini.database.DataSource;
import io.toro.martini.database.JdbcDataSource;
import io.toro.martini.util.ApplicationLogger;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

public class GloopJdbcDataFactory implements GloopDatabaseDataFactory {
	private ApplicationLogger logger = new ApplicationLogger(GloopJdbcDataFactory.class);
	
	/**
	 * Returns input then output; the input always starts with a "$martiniConnectionPool" string,
	 * and a blank statement returns both models with nothing more, without touching the data
	 * source.
	 */
	private List<GloopModel> parseQuery(JdbcDataSource dataSource, String name, String sqlStatement, boolean generateOutput) throws Exception {
		
		Connection databaseConnection = null;
		PreparedStatement ps = null;
		
		
		GloopModel inputModel;
		GloopModel outputModel;
		
		inputModel = new GloopModel("input");
		outputModel = new GloopModel("output");
		inputModel.addChild(new GloopString("$martiniConnectionPool"));
		List<GloopModel> models = Arrays.asList(inputModel, outputModel);
		
		if (StringUtils.isBlank(sqlStatement)) {
			return models;
		}
		
		try {
			databaseConnection = dataSource.getConnection();
			ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);
			MapSqlParameterSource parameterSource = new MapSqlParameterSource(new LinkedHashMap<>());
			// With an empty parameter source each named parameter such as ":id" becomes a single
			// "?", and the parameter list keeps names in order of appearance, so name i-1 lines up
			// with JDBC index i.
			String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);
			List<SqlParameter> paramNames = NamedParameterUtils.buildSqlParameterList(parsedSql, parameterSource);

			ps = databaseConnection.prepareStatement(sqlToUse);
			
			try {
				ParameterMetaData parameterMetaData = ps.getParameterMetaData();
				if (parameterMetaData != null) {
					for (int i = 1; i <= parameterMetaData.getParameterCount(); ++i) {
						GloopObject tempObject;
						String columnClassName = parameterMetaData.getParameterClassName(i);
						String key = paramNames.get(i - 1).getName();
						// A "[B" class name becomes an object property typed as Blob, Clob and
						// Blob names load their own class, and any other name is looked up in the
						// Gloop registry.
						if ("[B".equals(columnClassName)) {
							tempObject = new GloopObjectObject(key, null, Blob.class);
						} else if ("java.sql.Clob".equals(columnClassName) || "java.sql.Blob".equals(columnClassName)) {
							tempObject = new GloopObjectObject(key, null, Class.forName(columnClassName));
						} else {
							tempObject = GloopObjectRegistry.getRegisteredObjectByType(parameterMetaData.getParameterClassName(i), key);
						}
						// Only parameterNoNulls forbids null; nullable or unknown parameters leave
						// allowNull untouched.
						if (parameterMetaData.isNullable(i) == ParameterMetaData.parameterNoNulls) {
							tempObject.setAllowNull(false);
						}
						inputModel.addChild(tempObject);
					}
				} else {
					paramNames.stream()
						.map(param -> new GloopString(param.getName()))
						.forEach(child -> inputModel.addChild(child));
				}
			} catch (Exception ex) {
				// If metadata lookup throws, each named parameter becomes an untyped object
				// property, and properties added before the failure stay; with no parameters
				// nothing is added or logged.
				if (!paramNames.isEmpty()) {
					paramNames.stream()
						.map(param -> new GloopObjectObject(param.getName()))
						.forEach(child -> inputModel.addChild(child));
					
					// The generic warning is skipped only for the exact message "Unsupported
					// feature", and the MySQL hint is logged only for the exact message checked
					// below.
					if (!"Unsupported feature".equals(ex.getMessage())) {
						logger.warn("Could not get parameter metadata for statement " + sqlStatement + ". Returning an object filled gloop model instead.");
					}
					
					if ("Parameter metadata not available for the given statement".equals(ex.getMessage())) {
						logger.warn("It appears you're using MySQL, therefore adding a query string parameter to your Database URL called generateSimpleParameterMetadata with a value of true may help. Example: jdbc:mysql://localhost:3306/mydb?generateSimpleParameterMetadata=true");
					}
				}
			}
			
			if (generateOutput) {

				GloopObject columnObject;
				// Example: name "Customer" gives an array model "CustomerOutputCursor" with one
				// child per result column, placed under output.
				GloopModel tempOutputModel = new GloopModel(name + "OutputCursor");
				tempOutputModel.setArray(true);
				ResultSetMetaData resultSetMetaData = ps.getMetaData();
				
				// When the driver returns null here, the output model comes back empty.
				if (resultSetMetaData == null) {
					return models;
				}
				
				for (int i = 1; i <= resultSetMetaData.getColumnCount(); ++i) {
					String columnClassName = resultSetMetaData.getColumnClassName(i);
					if ("[B".equals(columnClassName)) {
						columnObject = new GloopByteArray(resultSetMetaData.getColumnLabel(i));
					} else if ("java.sql.Clob".equals(columnClassName) || "java.sql.Blob".equals(columnClassName)) {
						columnObject = new GloopObjectObject(resultSetMetaData.getColumnLabel(i), null, Class.forName(columnClassName));
					} else {
						columnObject = GloopObjectRegistry.getRegisteredObjectByType(resultSetMetaData.getColumnClassName(i), resultSetMetaData.getColumnLabel(i));
					}
					
					if (resultSetMetaData.isNullable(i) == ResultSetMetaData.columnNoNulls) {
						columnObject.setAllowNull(false);
					}
					
					// Every column is marked required, while allowNull is cleared only for columns
					// reported as columnNoNulls.
					columnObject.setRequired(true);
					
					tempOutputModel.addChild(columnObject);
				}
				outputModel.addChild((GloopObject) tempOutputModel);
			}
			return models;
		} finally {
			// Each close has its own try, so a failure closing the statement still lets the
			// connection close; close errors are discarded.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				
			}
				try {
					if (databaseConnection != null) {
						databaseConnection.close();
					}
				} catch (Exception e) {
					
			}
			
		}
	}
	
	@Override
	public Collection<GloopModel> getIOModels(DataSource dataSource, Map<String, String[]> context) {
		// Non-JDBC sources get null, and so does any service type the switch does not handle,
		// since models stays null.
		if (!(dataSource instanceof JdbcDataSource)) {
			return null;
		}
		
		List<GloopModel> models = null;
		String sqlStatement = getRequiredContextString(context, "sqlStatement");
		String name = getRequiredContextString(context, "name");
		// valueOf is outside the try, so an unknown type name throws IllegalArgumentException
		// unwrapped, while checked errors from parseQuery are wrapped in RuntimeException.
		SqlServiceType sqlType = SqlServiceType.valueOf(getRequiredContextString(context, "sqlServiceType"));
		
		try {
			switch (sqlType) {
			case SELECT_SINGLE:
		        models = parseQuery((JdbcDataSource) dataSource, name, sqlStatement, true);

				GloopModel output = models.get(1);
				List<GloopObject> props = output.getGloopProperties();
				
				// The cursor becomes a single object only when output holds exactly that one
				// model; for name "Customer" it becomes the non-array "customerOutput".
				if (props.size() == 1 && props.get(0) instanceof GloopModel) {
					GloopModel cursorModel = (GloopModel) props.get(0);
					cursorModel.setArray(false);
					cursorModel.setName(StringUtils.uncapitalize(name) + "Output");
				}
				
				break;
			case SELECT_MULTI:
		        models = parseQuery((JdbcDataSource) dataSource, name, sqlStatement, true);
		        GloopModel inputModel = models.get(0);
		        inputModel.addChild(new GloopInteger("$limit"));
			    break;
			case INSERT:
			case UPDATE:
			case DELETE:
		        models = parseQuery((JdbcDataSource) dataSource, name, sqlStatement, false);
		        
		        // These statements build no cursor; output reports "updateCount", and inserts also
		        // get an open "generatedKeys" model.
		        models.get(1).addChild(new GloopInteger("updateCount"));
		        
		        if (sqlType == SqlServiceType.INSERT) {
		        	// With parameters present the flag is added at index 1, so
		        	// [$martiniConnectionPool, id] becomes [$martiniConnectionPool,
		        	// $getGeneratedKeys, id]; with only the pool property it is appended.
		        	if (models.get(0).getGloopProperties().size() > 1) {
		        		models.get(0).addChild(GloopBooleanBuilder.New("$getGeneratedKeys")
									.defaultValue(false)
									.build(), 1);
		        	} else {
		        		models.get(0).addChild(GloopBooleanBuilder.New("$getGeneratedKeys")
								.defaultValue(false)
								.build());
		        	}
		        	models.get(1).addChild(GloopModelBuilder.New("generatedKeys")
										        			.allowExtraProperties(true)
										        			.build());
		        }
		        break;
			case INSERT_BATCH:
			case UPDATE_BATCH:
			case DELETE_BATCH:
		        models = parseQuery((JdbcDataSource) dataSource, name, sqlStatement, false);
		        // The models swap roles: the parameter model from index 0 becomes an array
		        // "<name>OutputCursor" wrapped in a new "output" model, while the empty output
		        // model from index 1 gets the batch control properties and is renamed "input".
		        GloopModel outputModel = models.get(0);
		        GloopModel input = models.get(1);
		        
		        outputModel.removeChild(outputModel.get("$martiniConnectionPool$Gloop"));
		        
		        outputModel.setName(StringUtils.uncapitalize(name) + "OutputCursor");
		        outputModel.setArray(true);
		        
		        input.addChild(new GloopString("$martiniConnectionPool"));
		        input.addChild(new GloopInteger("$batchSize"));
		        input.addChild(new GloopObjectObject("$parentJDBCBatchCursor", null, JDBCBatchGloopCursor.class));
		        
		        // Batch inserts use "getGeneratedKeys" without the leading "$" that single inserts
		        // use.
		        if (sqlType == SqlServiceType.INSERT_BATCH) {
		        	input.addChild(GloopBooleanBuilder.New("getGeneratedKeys")
				     .defaultValue(false)
				     .build());
		        }
		        
		        input.setName("input");
		        
		        models = Arrays.asList(input,
		        					   GloopModelBuilder.New("output", outputModel).build());
	            
		      break;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		return models;
	}
	
}
