package com.telvizo.suresquall.snppet;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps POOL_SIZE readers open on the same BAM so parallel tasks each get their own. Every reader
 * taken must be given back through closeSampleReader.
 */
public class SNPBamReaderPool {

    private static final int POOL_SIZE = 100;
    private String sample;
    private ArrayBlockingQueue<SamReader> sampleQueue;

    /**
     * the queues are initialized
     *
     * @param sample sample bam file
     */
    public SNPBamReaderPool(String sample) {
        this.sample = sample;
        initQueue();
    }

    /**
     * takes one sample reader, blocking until one becomes available
     *
     * @return a SamReader object that can be used to retrieve records from a
     * bam file
     */
    public SamReader getSampleReader() {
        try {
            // Returns null if interrupted while waiting.
            return sampleQueue.take();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /*
     * releases a sample reader so that other threads can use it
     */
    public void closeSampleReader(SamReader theReader) {
        try {
            sampleQueue.put(theReader);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    private void initQueue() {
        SamReaderFactory factory = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT);
        sampleQueue = new ArrayBlockingQueue<SamReader>(POOL_SIZE);
        // With a null sample the queue stays empty and every take waits for a put.
        if (sample != null) {
            for (int i = 0; i < POOL_SIZE; i++) {
                try {
                    sampleQueue.put(factory.open(new File(sample)));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    public void close() {
        // Only readers currently in the queue are closed; borrowed ones stay open.
        sampleQueue.forEach(r -> {
            try {
                r.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
