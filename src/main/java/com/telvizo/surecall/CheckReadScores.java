/*
 * Scans the SAM/BAM file named by the first argument and prints reads whose alignment start is in
 * a growing position set. The set starts with three fixed positions, and each printed read adds
 * its mate's start, so mates met later in the file are printed too.
 */
package com.telvizo.surecall;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CheckReadScores
{
    public static void main(String[] args)
    {
        // Checksums are verified, while SILENT stringency keeps record validation quiet.
        SAMRecordIterator reads = SamReaderFactory.makeDefault()
            .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
            .validationStringency(ValidationStringency.SILENT)
            .open(new File(args[0]))
            .iterator();
        int[] pos = {957566, 957655 ,957472};
        Set<Integer> posSet = new HashSet<>();
        posSet.add(pos[0]);
        posSet.add(pos[1]);
        posSet.add(pos[2]);
        
        while(reads.hasNext())
        {
            SAMRecord read = reads.next();          
            int start = read.getAlignmentStart();
            
            if (posSet.contains(start))
            {
                // Takes the following reads while they start at tracked positions; read becomes
                // null at end of file, which stops the loop.
                while(read != null && posSet.contains(read.getAlignmentStart()))
                {
                    System.out.println(read.getReadName() + "\t" + read.getAlignmentStart() + "\t" +  read.getInferredInsertSize() + "\t" + read.getMateAlignmentStart() + "\t" + read.getMateReferenceIndex() + "\t" + read.getReadLength() + "\t" + new String(read.getReadBases()));
                    posSet.add(read.getMateAlignmentStart());
                    read = reads.hasNext() ? reads.next() : null;
                }
            }
        }
    }
    
    /**
     * Sums only qualities of 15 or more, so {10, 20, 30} gives 50; the short total wraps past
     * 32767.
     */
    private static short getScore(SAMRecord record)
    {
        short score = 0;
        
        for (byte b : record.getBaseQualities())
        {
            if (b >= 15)
                score += b;
        }
        
        return score;
    }
}
