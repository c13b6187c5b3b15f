/*
 * Translates an entity graph into DTOs and back with Translate, checking that the copy keeps its
 * shape. The test first registers both directions, a listener on the Entity-to-Dto one, and a
 * BeanTranslate pair for each entity and DTO class. It then builds an order whose two lines point
 * back to it and share its customer. Cycles and shared objects must come back as single instances,
 * the ignored property must stay unset, and a value without a rule must make translate throw.
 */
package com.altevel.utils.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.utils.translate.impl.BeanTranslate;
import com.altevel.utils.translate.impl.Resolve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class TranslateTest {

    /**
     * These empty marker interfaces are what the two directions are registered on; every entity
     * and DTO class below implements one of them.
     */
    public interface Entity {}
    public interface Dto {}

    public static class Customer implements Entity {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class Order implements Entity {
        private int count;
        private String secret;
        private Customer customer;
        private List<Line> lines = new ArrayList<Line>();
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public String getSecret() { return secret; }
        public void setSecret(String secret) { this.secret = secret; }
        public Customer getCustomer() { return customer; }
        public void setCustomer(Customer customer) { this.customer = customer; }
        public List<Line> getLines() { return lines; }
        public void setLines(List<Line> lines) { this.lines = lines; }
    }

    public static class Line implements Entity {
        private Order order;
        private Customer customer;
        public Order getOrder() { return order; }
        public void setOrder(Order order) { this.order = order; }
        public Customer getCustomer() { return customer; }
        public void setCustomer(Customer customer) { this.customer = customer; }
    }

    public static class CustomerDto implements Dto {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class OrderDto implements Dto {
        private int count;
        private String secret;
        private CustomerDto customer;
        private List<LineDto> lines;
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public String getSecret() { return secret; }
        public void setSecret(String secret) { this.secret = secret; }
        public CustomerDto getCustomer() { return customer; }
        public void setCustomer(CustomerDto customer) { this.customer = customer; }
        public List<LineDto> getLines() { return lines; }
        public void setLines(List<LineDto> lines) { this.lines = lines; }
    }

    public static class LineDto implements Dto {
        private OrderDto order;
        private CustomerDto customer;
        public OrderDto getOrder() { return order; }
        public void setOrder(OrderDto order) { this.order = order; }
        public CustomerDto getCustomer() { return customer; }
        public void setCustomer(CustomerDto customer) { this.customer = customer; }
    }

    @Test
    public void entityGraphBecomesDtoGraphAndBack() throws Exception {
        final List<String> events = new ArrayList<String>();
        TranslateDirection<Entity, Dto> forth = Translate.direction(Entity.class, Dto.class);
        // The reverse direction gets no listener, so events records only the forward translation.
        Translate.direction(Dto.class, Entity.class);
        Translate.addListener(forth, new TranslateListener<Entity, Dto>() {
            // The listener gets the source collection before the translation and the result list
            // after it; only their sizes are recorded.
            public void onBeforeTranslate(Collection<Entity> src) { events.add("before " + src.size()); }
            public void onAfterTranslate(Collection<Entity> src, List<Dto> dst) { events.add("after " + dst.size()); }
        });
        // The first Resolve array carries Ignore("secret") and the second is empty. The test
        // expects the DTO's secret to be null while the order's is "hidden". The Line and Customer
        // pairs use the overload without Resolve arrays.
        BeanTranslate.inversely(Order.class, OrderDto.class, new Resolve[] {new Resolve.Ignore("secret")}, new Resolve[0]);
        BeanTranslate.inversely(Line.class, LineDto.class);
        BeanTranslate.inversely(Customer.class, CustomerDto.class);

        Customer customer = new Customer();
        customer.setName("ann");
        Order order = new Order();
        order.setCount(3);
        order.setSecret("hidden");
        order.setCustomer(customer);
        // Each of the two lines points back to the order and to the one customer, so the graph has
        // both cycles and shared nodes.
        for (int i = 0; i < 2; i++) {
            Line line = new Line();
            line.setOrder(order);
            line.setCustomer(customer);
            order.getLines().add(line);
        }

        OrderDto dto = Translate.translate(order, OrderDto.class);
        assertEquals(3, dto.getCount());
        assertNull(dto.getSecret());
        assertEquals("ann", dto.getCustomer().getName());
        assertEquals(2, dto.getLines().size());
        // A line's order is the very OrderDto returned, and both lines share one CustomerDto.
        // Translate therefore keeps a single copy per source object.
        assertSame(dto, dto.getLines().get(0).getOrder());
        assertSame(dto.getCustomer(), dto.getLines().get(1).getCustomer());
        // Exactly one before and one after event, each of size 1: the listener sees the single
        // top-level order, not each nested line or customer.
        assertEquals("[before 1, after 1]", events.toString());

        // With no target class given, translate must find Order from the DTO itself, and the
        // rebuilt graph keeps its cycle.
        Order back = Translate.translate(dto);
        assertEquals(3, back.getCount());
        assertSame(back, back.getLines().get(1).getOrder());
        assertTrue(Translate.isTranslatable(Order.class));
        try {
            // A String matches no rule, so translate must throw.
            Translate.translate("no rule", OrderDto.class);
            fail();
        } catch (Exception expected) {
        }
    }
}
