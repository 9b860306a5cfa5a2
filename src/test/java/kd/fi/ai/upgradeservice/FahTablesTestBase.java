/*
 * The setup rebuilds the public schema before each test. Two helpers follow: sql runs any SQL
 * text, and rows returns a query's rows as comma-joined strings so whole rows compare as list
 * elements. Each call takes its own connection from DB.getConnection, so what sql writes is
 * committed before the service runs and visible to later rows calls.
 */
package kd.fi.ai.upgradeservice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.db.DB;

/**
 * Each test starts on the FAH tables freshly made from fah_schema.sql, in the database that
 * .ci/postgres starts.
 */
public abstract class FahTablesTestBase {

    @Before
    public void freshTables() throws Exception {
        // The path is relative, so tests must run with the project root as working directory.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/fah_schema.sql")),
                StandardCharsets.UTF_8);
        // Dropping with cascade also clears tables a test dropped or filled, such as the dropped
        // t_fah_evt_disp_scheme; the drop, create and whole script go in one multi-statement
        // execute.
        sql("drop schema public cascade; create schema public; " + schema);
    }

    protected static void sql(String sql) throws SQLException {
        try (Connection connection = DB.getConnection(); Statement statement = connection.createStatement()) {
            // The text may hold several ";"-separated statements, as tests pass it.
            statement.execute(sql);
        }
    }

    /** Each row of the query as its values joined by commas. */
    protected static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DB.getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    // SQL NULL comes back as null, which String.join writes as the text "null", so
                    // a row (1, NULL) reads "1,null".
                    values.add(resultSet.getString(i));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }
}
