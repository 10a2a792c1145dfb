/*
 * Pushes SAM reads into interval objects. For a DesignBed it queries the reader over the bed's
 * span, filters reads with the params' combined predicate, and adds them one by one. For a
 * VariantBed it adds reads in parallel and then calls resolveIndices. recNum is shared state that
 * only the DesignBed path increments.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SnppetUpdater implements IntervalUpdater{

	private SnppetParamsPredicates params;
	/**
	 * Reset to 0 at the start of each stream update. Only the DesignBed path counts into it, and
	 * it does so sequentially.
	 */
	private int recNum;

	public SnppetUpdater(SnppetParamsPredicates params){
		this.params=params;
	}
	
	public void update(){
		
	}
	
	/**
	 * Casts whatever location.add returns to DesignBed, so a Location whose add returns another
	 * type throws ClassCastException.
	 */
	public DesignBed updateInterval(SAMRecord read, Location location) throws NumberFormatException, IOException {
		System.out.println("here wrong");
		//Update based on the location
		return (DesignBed) location.add(read);
	}
	public VariantBed updateInterval(Stream<SAMRecord> reads, VariantBed bed)
			throws NumberFormatException, IOException {
		
		recNum=0;
		// The parallel forEach finishes before resolveIndices runs, so every read has been added
		// before the indices are resolved.
		reads.parallel().forEach(read->{updatedIndices(read,bed);});
		bed.resolveIndices();
		
		return bed;
	}
	
	public DesignBed updateInterval(Stream<SAMRecord> reads, DesignBed bed) throws NumberFormatException, IOException{
		
		try{
			
			// The stream, which may be parallel, is first gathered into a list and then walked
			// sequentially. This keeps the non-atomic recNum++ in updatedIndices from racing.
			List<SAMRecord> recList = reads.collect(Collectors.toList());
			
			recNum = 0; 
			recList.stream().forEach(read -> {updatedIndices(read,bed);});
			
			System.out.println(bed.toString());
		}
		catch (Exception e){
			// Any exception, including a runtime one from bed.add, reaches the caller wrapped in
			// an IOException.
			throw new IOException(e);
		}
		return bed;
	}
	
	
	private Location setIndices(double[] indices, Location location) {
		((VariantBed) location).setIndices(indices);
		return location;
	}

	private void updatedIndices(SAMRecord read, VariantBed bed) {
		bed.add(read);
		
	}
	private void updatedIndices(SAMRecord read, DesignBed bed) {
		bed.add(read);
		recNum++;
	}

	/**
	 * The Location must be a VariantBed; any other type throws ClassCastException from the cast.
	 */
	public VariantBed updateInterval(Stream<SAMRecord> reads, Location location) throws NumberFormatException, IOException{
		return updateInterval(reads, (VariantBed)location);
	}


	@Override
	public DesignBed updateInterval(SamReader samReader, DesignBed bed)
			throws NumberFormatException, IOException {
		Predicate<SAMRecord> combinedPred = params.getCombinedReadPredicate();
		// Fetches only reads overlapping the bed's chromosome name and start and stop coordinates.
		SAMRecordIterator reads = samReader.queryOverlapping(bed.getChrString(), bed.getStart(), bed.getStop());
		// Reads that fail the combined predicate, for example unmapped ones, are dropped before
		// they reach the bed.
		Stream<SAMRecord> readStream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(reads, Spliterator.CONCURRENT), true).filter(combinedPred).parallel();
		bed = updateInterval(readStream, bed);
		// The iterator is closed only after updateInterval has fully consumed the stream through
		// collect; closing it earlier would cut the read stream short.
		reads.close();
		return bed;
	}

}
