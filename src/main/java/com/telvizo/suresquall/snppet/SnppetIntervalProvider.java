/*
 * Supplies genomic intervals by passing requests to a second IntervalProvider, but only when
 * preprocessing is enabled. It also holds the parameters, design path and updater. When
 * preprocessing is off, both interval queries return null. The stream-control methods (ack, fail,
 * activate, deactivate and nextTuple) each throw as soon as they are called.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.suresquall.interfaces.IntervalProvider;
import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnppetIntervalProvider implements IntervalProvider {
	/**
	 * Message for the RuntimeException thrown by each of the stream-control methods below.
	 */
	final String notStorm = "ONLY FOR STORM IMPLEMENTATION";
	private SnppetParamsPredicates params;
	private Path design;
	private IntervalUpdater updater;
	private boolean preprocess = false;
	private IntervalProvider preprocessor;

	
	public SnppetParamsPredicates getParams() {
		return params;
	}

	public void setParams(SnppetParamsPredicates params) {
		this.params = params;
	}

	public Path getDesign() {
		return design;
	}

	public void setDesign(Path design) {
		this.design = design;
	}

	/**
	 * A null preprocessor is rejected when preprocess is true, so the delegating methods can
	 * dereference preprocessor whenever preprocess is set. The fields are assigned before the
	 * check, but a throw discards the object.
	 */
	public  SnppetIntervalProvider(SnppetParamsPredicates params, IntervalUpdater updater, Path design, boolean preprocess, IntervalProvider preprocessor) throws IOException {
		this.params=params;
		this.design=design;
		this.updater=updater;
		this.preprocess=preprocess;
		if(preprocess && preprocessor==null) throw new IOException("Need to pass a preprocessor for preprocessing");
		this.preprocessor=preprocessor;
	}

	/**
	 * Returns the preprocessor's map as it comes back, or null when preprocess is false, so
	 * callers must cope with null.
	 */
	public HashMap<String, ArrayList<Location>> getAllIntervals() {
		HashMap<String, ArrayList<Location>> intervs = null;
		if(preprocess) intervs = preprocessor.getAllIntervals();
		
		return intervs;

	}

	/**
	 * Delegates read by read in the same way. Exceptions from the preprocessor propagate, and the
	 * result is null when preprocess is off.
	 */
	public List<Location> getIntervalForRead(SAMRecord read) throws NumberFormatException, IOException {
		List<Location> interval = null;
		if(preprocess){
			interval = preprocessor.getIntervalForRead(read);
			
		}
		
		return interval;
	}


	public void ack(Object msgID) {
		throw new RuntimeException(notStorm);
		
	}


	public void fail(Object msgID) {
		throw new RuntimeException(notStorm);
		
	}


	public  void activate() {
		throw new RuntimeException(notStorm);
		
	}


	public  void deactivate() {
		throw new RuntimeException(notStorm);
		
	}


	public  void nextTuple() {
		throw new RuntimeException(notStorm);
		
		
	}


	/**
	 * Replaces the updater given to the constructor; only GetUpdater reads this field back.
	 */
	public void SetUpdater(IntervalUpdater updater) {
		this.updater=updater;
		
	}

	public IntervalUpdater GetUpdater() {
		return updater;
	}
	

}
