/*
 * End-to-end tests of DomainController against the local PostgreSQL database tintin. Before each
 * test the shop schema is rebuilt with one customer and one order, and the singleton reconnects
 * and recreates the event tables and safeCommit from four assertions. The tests stage events with
 * their own connection, call safeCommit, and read the base and event tables back through rows.
 */
package domain.controller;

import edu.upc.mpi.operationexecutor.logicoperationexecutor.UserVisibleException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The assertion tool as its frame drives it, on the database "tintin" of the local PostgreSQL
 * server (created by the README's test command).
 */
class DomainControllerTest {

    /**
     * The assertions cover a plain comparison, a NOT EXISTS joined on a key, a nested join with a
     * comparison, and an equality between two columns of one table that unify folds into one
     * variable. The starting data (Ann with order 10 of quantity 5) satisfies all four.
     */
    private static final String ASSERTIONS =
            "CREATE ASSERTION positiveQuantity CHECK (NOT EXISTS (SELECT * FROM orders o WHERE o.quantity <= 0)); \n"
            + "CREATE ASSERTION orderHasCustomer CHECK (NOT EXISTS (SELECT * FROM orders AS o\n"
            + "    WHERE NOT EXISTS (SELECT * FROM customer c WHERE c.id = o.customer)));\n"
            + "CREATE ASSERTION customerHasSmallOrder CHECK (NOT EXISTS (SELECT * FROM customer c WHERE NOT EXISTS (\n"
            + "    SELECT * FROM orders o WHERE o.customer = c.id AND o.quantity <= 100)));\n"
            + "CREATE ASSERTION orderIsNotOwnCustomer CHECK (NOT EXISTS (SELECT * FROM orders o WHERE o.id = o.customer));\n";

    /**
     * Kept separate from the controller's connection; in autocommit mode each execute commits on
     * its own.
     */
    private static Connection connection;
    private final DomainController controller = DomainController.getInstance();

    @BeforeAll
    static void connect() throws SQLException {
        connection = DriverManager.getConnection("jdbc:postgresql://localhost/tintin");
        connection.setSchema("shop");
    }

    @AfterAll
    static void close() throws SQLException {
        DomainController.getInstance().closeConnectionToDB();
        connection.close();
    }

    @BeforeEach
    void createShop() throws Exception {
        // orders declares quantity before its key id, so event rows are written as (quantity, id,
        // customer); VALUES (5, 10, 1) is quantity 5, id 10, customer 1.
        execute("DROP SCHEMA IF EXISTS shop CASCADE; CREATE SCHEMA shop;"
                + "CREATE TABLE shop.customer (id INT PRIMARY KEY, name VARCHAR(50));"
                + "CREATE TABLE shop.orders (quantity INT, id INT PRIMARY KEY, customer INT);"
                + "INSERT INTO shop.customer VALUES (1, 'Ann'); INSERT INTO shop.orders VALUES (5, 10, 1);");
        // The three calls must come in this order.
        controller.connectToDB("tintin", "shop", "localhost");
        controller.createEventDB();
        controller.createSafeCommitProcedure(ASSERTIONS);
    }

    @Test
    void safeCommitAppliesAGoodChangeAndEmptiesTheEventTables() throws Exception {
        // Adds Bob with order 11 (quantity 3), adds order 12 (quantity 7) for Ann and deletes
        // order 10; every customer still has an order of at most 100, so all assertions hold.
        execute("INSERT INTO shop_events.ins_customer VALUES (2, 'Bob'); INSERT INTO shop_events.ins_orders VALUES (3, 11, 2);"
                + "INSERT INTO shop_events.ins_orders VALUES (7, 12, 1); INSERT INTO shop_events.del_orders VALUES (5, 10, 1);");
        execute("CALL safeCommit()");
        assertEquals("11 2 3, 12 1 7", rows("SELECT id, customer, quantity FROM shop.orders ORDER BY id"));
        assertEquals("1 Ann, 2 Bob", rows("SELECT * FROM shop.customer ORDER BY id"));
        assertEquals("", rows("SELECT id FROM shop_events.ins_orders UNION ALL SELECT id FROM shop_events.del_orders"));
        assertEquals("safeCommit", controller.getSafeCommitProcedureName());
        // Bob and his only order are deleted together; safeCommit deletes orders before customers,
        // and no assertion is broken afterwards.
        execute("INSERT INTO shop_events.del_customer VALUES (2, 'Bob'); INSERT INTO shop_events.del_orders VALUES (3, 11, 2);");
        execute("CALL safeCommit()");
        assertEquals("1 Ann", rows("SELECT * FROM shop.customer ORDER BY id"));
    }

    @Test
    void safeCommitRefusesEachViolationNamingItsAssertion() throws Exception {
        // Each change breaks exactly one assertion, so the message lists only that name: quantity
        // 0, unknown customer 7, Bob without orders, Ann losing her only order, order 10 losing
        // its customer, Bob's only order over 100, and order 11 that is its own customer.
        assertRefused("INSERT INTO shop_events.ins_orders VALUES (0, 11, 1)", "positiveQuantity");
        assertRefused("INSERT INTO shop_events.ins_orders VALUES (3, 11, 7)", "orderHasCustomer");
        assertRefused("INSERT INTO shop_events.ins_customer VALUES (2, 'Bob')", "customerHasSmallOrder");
        assertRefused("INSERT INTO shop_events.del_orders VALUES (5, 10, 1)", "customerHasSmallOrder");
        assertRefused("INSERT INTO shop_events.del_customer VALUES (1, 'Ann')", "orderHasCustomer");
        assertRefused("INSERT INTO shop_events.ins_customer VALUES (2, 'Bob'); INSERT INTO shop_events.ins_orders VALUES (200, 11, 2)",
                "customerHasSmallOrder");
        assertRefused("INSERT INTO shop_events.ins_customer VALUES (11, 'Cy'); INSERT INTO shop_events.ins_orders VALUES (3, 11, 11)",
                "orderIsNotOwnCustomer");
    }

    @Test
    void unknownTablesColumnsAndTextAreUserVisible() {
        // The table check runs while FROM is read, before anything reaches the database.
        assertEquals("Unknown table: client", assertThrows(UserVisibleException.class, () -> controller.createSafeCommitProcedure(
                "CREATE ASSERTION a CHECK (NOT EXISTS (SELECT * FROM client c));")).getMessage());
        assertEquals("Unknown column: o.price", assertThrows(UserVisibleException.class, () -> controller.createSafeCommitProcedure(
                "CREATE ASSERTION a CHECK (NOT EXISTS (SELECT * FROM orders o WHERE o.price > 1));")).getMessage());
        // OR is not supported: after the comparison the parser expects ")" and finds "or".
        assertThrows(UserVisibleException.class, () -> controller.createSafeCommitProcedure(
                "CREATE ASSERTION a CHECK (NOT EXISTS (SELECT * FROM orders o WHERE o.quantity > 1 OR o.id = 2));"));
        // After this failure the controller holds no connection; the next test's setup reconnects
        // it.
        assertThrows(UserVisibleException.class, () -> controller.connectToDB("nodatabase", "shop", "localhost"));
    }

    private void assertRefused(String change, String assertion) throws Exception {
        execute(change);
        // The exception raised inside the procedure reaches JDBC as an SQLException carrying the
        // RAISE message.
        SQLException refused = assertThrows(SQLException.class, () -> execute("CALL safeCommit()"));
        assertTrue(refused.getMessage().contains("Violated assertions: " + assertion), refused.getMessage());
        assertEquals("1 Ann", rows("SELECT * FROM shop.customer"));
        assertEquals("5 10 1", rows("SELECT * FROM shop.orders"));
        // The refused procedure leaves the staged rows in place, so they are cleared here before
        // the next case.
        execute("DELETE FROM shop_events.ins_customer; DELETE FROM shop_events.del_customer;"
                + "DELETE FROM shop_events.ins_orders; DELETE FROM shop_events.del_orders;");
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Columns are joined with spaces and rows with ", ", so no rows gives "" and a NULL column
     * gives "null".
     */
    private static String rows(String query) throws SQLException {
        String result = "";
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                String row = "";
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row += (i > 1 ? " " : "") + rs.getString(i);
                }
                result += (result.isEmpty() ? "" : ", ") + row;
            }
        }
        return result;
    }
}
