/*
 * papi() asks PlaceholderAPI, through Standin's papi command, to fill six placeholders as PlayerA
 * and returns the answer printed for that request. The test follows the values about PlayerB as
 * PlayerB moves, deafens and quits. The unknown placeholder is left as it was written.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** %socketsvc_<id>% through the PlaceholderAPI expansion. */
class PlaceholderTest {
    /**
     * In order: connected count, status, and whether PlayerA can hear PlayerB, at what volume and
     * from what distance, then an id that does not exist.
     */
    private static final String ASKED = "%socketsvc_connected_count% %socketsvc_status% %socketsvc_can_hear_PlayerB%"
            + " %socketsvc_volume_PlayerB% %socketsvc_distance_PlayerB% %socketsvc_nonsense%";

    private static String papi(Standin paper) throws Exception {
        // Only a line at or after the recorded output size counts, so an answer to an earlier
        // request is not returned.
        int before = paper.output.size();
        paper.run("papi PlayerA " + ASKED);
        return paper.await(line -> line.startsWith("papi: ") && paper.output.indexOf(line) >= before);
    }

    @Test
    void placeholdersFollowTheLiveListener(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.connected("PlayerA", "world", 0);
            var bob = paper.connected("PlayerB", "world", 10);
            // PlayerB is 10 blocks away: two connected, listening, can hear true, volume 100,
            // distance 10.
            assertEquals("papi: 2 listening true 100 10 %socketsvc_nonsense%", papi(paper));

            paper.run("move PlayerB world 40 64 0");
            Thread.sleep(100);
            String far = papi(paper);
            // At x 40 the distance reads 40 and the volume is no longer 100.
            assertTrue(far.contains(" 40 "), far);
            assertFalse(far.contains(" 100 "), far);

            bob.send("SSVC_DEAFEN_V1:1");
            Thread.sleep(300);
            String deaf = papi(paper);
            // A deafened PlayerB gives can_hear false and volume 0.
            assertTrue(deaf.contains(" false 0 "), deaf);

            paper.run("quit PlayerB");
            bob.closed.get(5, TimeUnit.SECONDS);
            String gone = papi(paper);
            // Once PlayerB's socket is closed, the count drops to 1 and the three PlayerB values
            // come back empty, leaving only their spaces.
            assertEquals("papi: 1 listening    %socketsvc_nonsense%", gone);
        }
    }
}
