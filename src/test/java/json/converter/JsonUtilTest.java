package json.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorun.host.AppTestRunner;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The converters turn a bean into JSON text and back (over org.json.alipay's array and object). */
@RunWith(AppTestRunner.class)
public class JsonUtilTest {
    public enum Kind { PHONE, PAD }

    public static class Item {
        public String name;
        public double price;
    }

    public static class Order {
        public String id;
        public long amount;
        public boolean paid;
        public Kind kind;
        public List<Item> items;
        public String[] tags;
        public String note;
    }

    @Test
    public void beanSurvivesTheRoundTripThroughJsonText() {
        Item item = new Item();
        item.name = "月卡";
        item.price = 45.5;
        Order order = new Order();
        order.id = "O1";
        order.amount = 4500000000L;
        order.paid = true;
        order.kind = Kind.PAD;
        order.items = Arrays.asList(item);
        order.tags = new String[] {"hot", "new"};
        String text = new JSONObject((Map<?, ?>) JsonSerializer.serialize(order)).toString();

        Order back = (Order) JsonUtil.fromJsonString(text, Order.class);

        assertEquals("O1", back.id);
        assertEquals(4500000000L, back.amount);
        assertTrue(back.paid);
        assertEquals(Kind.PAD, back.kind);
        assertEquals("月卡", back.items.get(0).name);
        assertEquals(45.5, back.items.get(0).price, 0);
        assertArrayEquals(new String[] {"hot", "new"}, back.tags);
        assertNull(back.note); // absent fields stay unset
    }
}
