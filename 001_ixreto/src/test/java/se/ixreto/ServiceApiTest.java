package se.ixreto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The tests of part 001, whose application listing also prints what Mule's launcher knows of each app.
 */
class ServiceApiTest extends AbstractServiceApiTest {

    @Test
    void listingApplicationsPrintsPropertiesConfigAndPaths() throws Exception {
        final String out = printed(() -> list("/applications"));
        assertTrue(out.contains("SEK"), out);
        assertTrue(out.contains("<flow name='Ship'>"), out);
        assertTrue(out.contains(new File("apps/orders/mule-config.xml").getAbsolutePath()), out);
    }
}
