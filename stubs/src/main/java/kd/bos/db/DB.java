/*
 * Stand-in for the platform's DB: runs SQL for real through JDBC on the one configured database,
 * set by the system properties db.url, db.user and db.password. While a TX handle is open on the
 * thread, every call uses its connection; otherwise each call takes a connection of its own.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    private static final AtomicLong LAST_ID = new AtomicLong();

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/fah"),
                System.getProperty("db.user", "postgres"), System.getProperty("db.password", "postgres"));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, params, statement -> {
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, new SqlBuilder().append(sql));
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return run(sql.toString(), sql.params.toArray(), statement -> {
            statement.execute();
            return true;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, new Object[0], statement -> {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    /** New unique positive ids: milliseconds shifted left, counting on within a millisecond. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 20));
        }
        return ids;
    }

    private interface StatementWork<T> {
        T apply(PreparedStatement statement) throws SQLException;
    }

    private static <T> T run(String sql, Object[] params, StatementWork<T> work) {
        Connection txConnection = TX.currentConnection();
        try (Connection own = txConnection == null ? getConnection() : null) {
            Connection connection = txConnection == null ? own : txConnection;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return work.apply(statement);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ", sql: " + sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            // the driver refuses java.util.Date itself
            statement.setObject(i + 1, value != null && value.getClass() == Date.class
                    ? new Timestamp(((Date) value).getTime()) : value);
        }
    }
}
