/*
 * Checks that FastaParser, driven by a hasNextSequence/nextSequence loop reusing one
 * MutableString, returns each record's sequence from a FASTQ-style file in order and stops at a
 * malformed record.
 */
package com.telvizo.suresquall.windmill.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.unimi.dsi.lang.MutableString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FastaParserTest {

    @Test
    public void readsEveryRecordInOrder(@TempDir Path dir) throws Exception {
        // Lowercase acgt must come back as ACGT; a blank line sits between r1 and r2, and r3's +
        // line repeats its name.
        Path file = Files.writeString(dir.resolve("reads.fq"), "@r1\nacgt\n+\nIIII\n\n@r2\nGGCA\n+\nIIII\n@r3\nTTAGC\n+r3\nIIIII\n");
        FastaParser parser = new FastaParser(file.toFile());
        MutableString sequence = new MutableString();
        List<String> sequences = new ArrayList<>();
        while (parser.hasNextSequence()) {
            parser.nextSequence(sequence);
            // toString copies the text out, since the next call overwrites the shared
            // MutableString.
            sequences.add(sequence.toString());
        }
        assertEquals(List.of("ACGT", "GGCA", "TTAGC"), sequences);
        // Once the records are exhausted, nextSequence returns false.
        assertFalse(parser.nextSequence(sequence));

        // a record without its + line ends the reading there
        parser = new FastaParser(Files.writeString(dir.resolve("bad.fq"), "@r1\nACGT\n+\nIIII\n@r2\nGGCA\nIIII\n@r3\nTTAGC\n+\nIIIII\n").toFile());
        sequences.clear();
        while (parser.hasNextSequence()) {
            parser.nextSequence(sequence);
            sequences.add(sequence.toString());
        }
        assertEquals(List.of("ACGT"), sequences);
    }
}
