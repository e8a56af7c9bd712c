/*
 * Converts a two-cue SRT text to ASS. CRLF line ends and a leading byte order mark must give
 * identical output. The header, the Events format line and the exact Dialogue lines are checked,
 * and the file-based entry point must write the same text when reading a CRLF file.
 */
package com.ralvenix.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 20. */
public class SrtConverterTest {
    /**
     * Cue 1 has two text lines, which must become one Dialogue text joined by \N; cue 2 starts at
     * 1:02,003 to test how milliseconds are cut.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\nWorld\n\n2\n00:01:02,003 --> 00:01:04,000\nBye\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void srtBecomesAssFromStringAndFile() throws Exception {
        String ass = new SrtConverter().convert(SRT);
        assertEquals(ass, new SrtConverter().convert(SRT.replace("\n", "\r\n")));
        assertEquals(ass, new SrtConverter().convert("\uFEFF" + SRT));
        assertTrue(ass.startsWith("[Script Info]\nScriptType: v4.00+\n"));
        assertTrue(ass.contains("\n[Events]\nFormat: Layer, Start, End, Style, Actor, MarginL, MarginR, MarginV, Effect, Text\n"));
        String[] dialogue = Arrays.stream(ass.split("\n")).filter(l -> l.startsWith("Dialogue:")).toArray(String[]::new);
        assertEquals(2, dialogue.length);
        // Milliseconds become centiseconds: 2,500 gives 2.50 and 1:02,003 gives 1:02.00, dropping
        // the 3 ms; the hour prints as one digit.
        assertEquals("Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hello\\NWorld", dialogue[0]);
        assertEquals("Dialogue: 0,0:01:02.00,0:01:04.00,Default,,0,0,0,,Bye", dialogue[1]);

        File in = dir.newFile("a.srt"), out = new File(dir.getRoot(), "a.ass");
        Files.write(in.toPath(), SRT.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        new SrtConverter().convertSrtToAss(in.getPath(), out.getPath());
        // The written file is UTF-8 with the same LF line ends as convert, although the input file
        // uses CRLF.
        assertEquals(ass, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
