/*
 * Strategies that turn a JDBC ResultSet into one output value: nothing, whether a row exists, the
 * first integer, a JSON array of row objects, or CSV text. Each implementation except NoneFormat
 * moves the cursor forward with next(), so a ResultSet should be handed to only one format.
 */
package com.galrotix.aus.meta.datasource.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface ResultSetFormat<OUT_TYPE>
{
    OUT_TYPE formatResult(ResultSet results) throws SQLException;

    class NoneFormat implements ResultSetFormat<Void>
    {
        @Override
        public Void formatResult(ResultSet results) throws SQLException
        {
            return null;
        }
    }

    class ContainsValueFormat implements ResultSetFormat<Boolean>
    {
        @Override
        public Boolean formatResult(ResultSet results) throws SQLException
        {
            // True when at least one row exists; the cursor is then left on that first row.
            return results.next();
        }
    }

    class FirstIntegerFormat implements ResultSetFormat<Integer>
    {
        @Override
        public Integer formatResult(ResultSet results) throws SQLException
        {
            if (results.next()) {
                // getInt gives 0 for a SQL NULL, so null is returned only when there are no rows.
                return results.getInt(1);
            }
            return null;
        }
    }

    class JsonFormat implements ResultSetFormat<String>
    {
        @Override
        public String formatResult(ResultSet results) throws SQLException
        {
            JSONArray queryDataJson = new JSONArray();
            ResultSetMetaData rsmd = results.getMetaData();
            int columns = rsmd.getColumnCount();
            while (results.next()) {
                JSONObject rowJson = new JSONObject();
                for (int i = 1; i <= columns; ++i) {
                    try {
                        // Values are stringified, so SQL NULL becomes the text "null"; a column
                        // whose put fails is left out of that row.
                        rowJson.put(rsmd.getColumnName(i), String.valueOf(results.getObject(i)));
                    } catch (JSONException jsone) {
                        //skip
                    }
                }
                queryDataJson.put(rowJson);
            }
            return queryDataJson.toString();
        }

        public String formatResult(ResultSet results, int limit) throws SQLException
        {
            JSONArray queryDataJson = new JSONArray();
            ResultSetMetaData rsmd = results.getMetaData();
            int columns = rsmd.getColumnCount();
            int n = 0;
            // next() runs before the count, so one row past the limit is consumed but not output:
            // limit 2 over 5 rows reads 3 rows and emits 2. A limit of 0 or less yields [].
            while (results.next() && ++n <= limit) {
                JSONObject rowJson = new JSONObject();
                for (int i = 1; i <= columns; ++i) {
                    try {
                        try{
                            // getString is tried first; if it throws, getObject supplies the value
                            // instead.
                            rowJson.put(rsmd.getColumnName(i), String.valueOf(results.getString(i)));
                        }catch (Exception e){
                            rowJson.put(rsmd.getColumnName(i), String.valueOf(results.getObject(i)));
                        }
                    } catch (JSONException jsone) {
                        //skip
                    }
                }
                queryDataJson.put(rowJson);
            }
            return queryDataJson.toString();
        }

        public final static String NAME = "json";
    }

    class CsvFormat implements ResultSetFormat<String>
    {
        @Override
        public String formatResult(ResultSet results) throws SQLException
        {
            StringBuilder sb = new StringBuilder();
            ResultSetMetaData rsmd = results.getMetaData();
            int columns = rsmd.getColumnCount();
            while (results.next()) {
                for (int i = 1; i <= columns; ++i) {
                    // Columns are comma-joined and each row ends in CRLF; no header row is
                    // written.
                    sb.append(i > 1 ? "," : "").append(String.valueOf(results.getObject(i)));
                }
                sb.append("\r\n");
            }
            return sb.toString();
        }

        public final static String NAME = "csv";
    }
}
