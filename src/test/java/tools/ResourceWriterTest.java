package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/** The committed resource files are exactly what ResourceWriter writes, and nothing else. */
public class ResourceWriterTest {

    @Test
    public void committedResourcesAreWhatTheWriterWrites() throws IOException {
        File dir = new File("src/main/resources");
        Map<String, byte[]> files = ResourceWriter.build();
        assertEquals(files.keySet(), new TreeSet<String>(Arrays.asList(dir.list())));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(dir, file.getKey()).toPath()));
        }
    }
}
