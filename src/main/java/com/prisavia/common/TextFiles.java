package com.prisavia.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads text files.
 */
public class TextFiles {
    private TextFiles() {
    }

    /**
     * The whole file as UTF-8 text, its lines ending in "\n"; null when it cannot be read.
     */
    public static StringBuilder read(String path) {
        if (path == null)
            return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                content.append(line).append('\n');
            return content;
        } catch (IOException e) {
            return null;
        }
    }
}
