package se.ixreto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The tests of part 002, which also rejects an application name that would reach other domains.
 */
class ServiceApiTest extends AbstractServiceApiTest {

    @Test
    void applicationNamesOutsideTheirDomainAreRejected() throws Exception {
        assertEquals("500", call("GET", "/application/*/flows"));
        assertEquals("500", call("GET", "/application/order%3F/connectors"));
        assertEquals("500", call("POST", "/application/orders:x/start"));
    }
}
