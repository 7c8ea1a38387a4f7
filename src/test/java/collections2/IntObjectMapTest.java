package collections2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntObjectMapTest {

    @Test
    public void keepsKeysSortedWhileGrowingFromEmpty() {
        IntObjectMap map = new IntObjectMap(0);
        for (int key = 40; key > 0; key -= 2) {
            map.put(key, "v" + key);
        }
        map.put(10, "ten");
        assertEquals(20, map.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(2 * (i + 1), map.keyAt(i));
        }
        assertEquals("ten", map.get(10));
        assertNull(map.get(11));
        assertEquals("none", map.getOrDefault(11, "none"));
    }

    @Test
    public void removedEntriesDropOutAndTheirSlotsAreReused() {
        IntObjectMap map = new IntObjectMap();
        for (int i = 1; i <= 13; i++) {
            map.put(i * 10, i);
        }
        map.remove(60);
        map.put(55, "reused");
        map.remove(20);
        map.remove(20);
        map.remove(25);
        map.put(135, "compacted");
        map.put(15, "grown");
        assertNull(map.get(20));
        assertNull(map.get(60));
        assertEquals(14, map.size());
        assertEquals("{10=1, 15=grown, 30=3, 40=4, 50=5, 55=reused, 70=7, 80=8, 90=9, 100=10, 110=11, "
                + "120=12, 130=13, 135=compacted}", map.toString());
        assertEquals("reused", map.valueAt(5));
    }
}
