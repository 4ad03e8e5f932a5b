/*
 * Holds a key=value file in a Properties table that the constructor loads once; each put rewrites
 * the whole file at once, and getMap hands out a copy. The file must already exist, since opening
 * it for reading throws otherwise.
 */
package rootpath.launcher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * A file of key=value lines.
 */
public class Config {

    private final String path;
    private final Properties properties = new Properties();

    /**
     * Reads the existing file at path.
     */
    public Config(String path) throws IOException {
        this.path = path;
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    /**
     * Sets the value and writes the file at once.
     */
    public void put(String key, String value) throws IOException {
        properties.setProperty(key, value);
        // Opening the stream truncates the file, so afterwards it holds only this object's
        // entries.
        try (FileOutputStream out = new FileOutputStream(path)) {
            properties.store(out, null);
        }
    }

    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
