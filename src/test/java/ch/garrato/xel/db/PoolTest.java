/*
 * Checks a keyed pool whose factory counts its calls in created and gives null for the key "none".
 * Values come back for reuse only under their own key, a stray or repeated bringBack changes
 * nothing, and clear drops both idle and lent values.
 */
package ch.garrato.xel.db;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class PoolTest {

    private int created = 0;

    private final Pool<String,StringBuilder> pool = new Pool<String,StringBuilder>(key -> {
        ++created;
        return "none".equals(key) ? null : new StringBuilder(key);
    });

    @Test
    public void borrowReusesWhatIsBroughtBackUnderItsKey() {
        StringBuilder a = pool.borrow("a");
        assertNotSame(a, pool.borrow("a"));
        pool.bringBack(a);
        assertNotSame(a, pool.borrow("b"));
        assertSame(a, pool.borrow("a"));
        // Three factory calls were made: a, a again while the first was out, then b. The last
        // borrow of a reuses the value that was brought back.
        assertEquals(3, created);
        assertNull(pool.borrow("none"));
    }

    @Test
    public void bringBackIgnoresValuesNotBorrowedOrAlreadyBack() {
        StringBuilder a = pool.borrow("a");
        pool.bringBack(a);
        pool.bringBack(a);
        pool.bringBack(new StringBuilder("a"));
        assertSame(a, pool.borrow("a"));
        assertNotSame(a, pool.borrow("a"));
    }

    @Test
    public void clearForgetsIdleAndBorrowedValues() {
        StringBuilder idle = pool.borrow("a");
        StringBuilder out = pool.borrow("b");
        pool.bringBack(idle);
        pool.clear();
        pool.bringBack(out);
        assertNotSame(idle, pool.borrow("a"));
        assertNotSame(out, pool.borrow("b"));
        assertEquals(4, created);
    }

}
