package ch.e2e.bridge.server.dataitem.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RepositoryTest {

  @Test
  void dataItemsAndAttributesAreFoundByNameAndPosition() throws Exception {
    Repository repository = new Repository();
    assertEquals(3, repository.getDataItemCount());
    assertEquals("Order", repository.getDataItem(2).getName());
    assertNull(repository.getDataItem("Missing"));
    assertNull(repository.getDataItem(3));
    DataItem customer = repository.getDataItem("Customer");
    assertEquals(4, customer.getAttributeCount());
    assertEquals(2, customer.getAttributePosition("orders", true));
    assertEquals(-1, customer.getAttributePosition("ORDERS", true));
    assertEquals(2, customer.getAttributePosition("ORDERS", false));
    assertNull(customer.getAttribute("missing"));

    Attribute name = customer.getAttribute(0);
    assertEquals("name", name.getName());
    assertEquals(DataItem.C_STRING, name.getTypeCode());
    assertNull(name.getAssociatedDataItem());
    assertNull(name.getAssociatedDataItemName());

    Attribute address = customer.getAttribute("address");
    assertEquals(1, address.getPosition());
    assertEquals(DataItem.C_RECORD, address.getTypeCode());
    assertEquals("Address", address.getAssociatedDataItem().getName());
    assertEquals(DataItem.C_INTEGER, address.getAssociatedDataItem().getAttribute("zip").getTypeCode());

    Attribute orders = customer.getAttribute("orders");
    assertEquals(DataItem.C_ARRAY, orders.getTypeCode());
    assertEquals("Order", orders.getAssociatedDataItemName());
    assertEquals(DataItem.C_RECORD, orders.getAssociatedTypeCode());
    assertEquals(DataItem.C_DATETIME, orders.getAssociatedDataItem().getAttribute(0).getTypeCode());

    Attribute tags = customer.getAttribute("tags");
    assertEquals("String", tags.getAssociatedDataItemName());
    assertEquals(DataItem.C_STRING, tags.getAssociatedTypeCode());
    assertNull(tags.getAssociatedDataItem());
  }
}
