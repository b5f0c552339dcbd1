/*
 * Checks Repository lookups: data items by position and by name, null for unknown names, and a
 * record attribute's position, type code and associated data item.
 */
package ch.e2e.bridge.server.dataitem.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RepositoryTest {

  @Test
  void dataItemsAndAttributesAreFoundByNameAndPosition() throws Exception {
    Repository repository = new Repository();
    // The loaded repository is expected to hold Order at position 2.
    assertEquals("Order", repository.getDataItem(2).getName());
    assertNull(repository.getDataItem("Missing"));
    DataItem customer = repository.getDataItem("Customer");
    assertNull(customer.getAttribute("missing"));
    Attribute address = customer.getAttribute("address");
    assertEquals(1, address.getPosition());
    assertEquals(DataItem.C_RECORD, address.getTypeCode());
    assertEquals("Address", address.getAssociatedDataItem().getName());
  }
}
