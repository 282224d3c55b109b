package app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example run (not part of the test suite): boots the app and its screen against the stand-in
 * server, then plays the page with the requests in the file named by -Drequests (one JSON
 * {id, channel, args} a line), printing every answer and event the app posts back.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.jsonl")));
        PageHarness page = new PageHarness();
        int shown = 0;
        for (String line : lines) {
            if (line.isBlank()) continue;
            System.out.println("page> " + line);
            page.send(new JSONObject(line));
            for (; shown < page.posted.size(); shown++) System.out.println("app>  " + page.posted.get(shown));
        }
    }
}
