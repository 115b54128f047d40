import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void bootsAndPaints() throws Exception {
        GameCanvas game = Phone.start();
        Phone.waitUntil("a frame", 5000, () -> Phone.frame != null);
        assertNotNull(game);
    }
}
