/*
 * Represents one genomic interval, with its chromosome, start and stop, and optionally the
 * reference bases. It keeps a cgr structure built from that reference and a per-base count array.
 * The three-argument-plus-sequence constructor loads the reference into cgr and sizes indices to
 * match. resolveIndices walks cgr's component nodes, incrementing counts for reference-matching
 * spans and hashing the rest. getPositionsOfM maps a read's CIGAR onto offsets relative to the
 * interval start.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.math.Utils;
import com.telvizo.suresquall.interfaces.Location;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.IntStream.Builder;

public class VariantBed implements Location {
	private cgr root = new cgr();
	private String Chr;
	private int ChrIndex;
	private int start;
	private int stop;
	private int[] rootCgrCoords=null;
	private byte[] seq;
	private double seqIndex;
	/**
	 * One slot per reference base, sized in the sequence constructor. It stays null for beds
	 * parsed from a text line.
	 */
	private double[] indices;
	private boolean bad = false;
	
	public byte[] getSeq() {
		return seq;
	}

	public void setSeq(byte[] seq) {
		this.seq = seq;
	}

	public double getSeqIndex() {
		return seqIndex;
	}

	public void setSeqIndex(double seqIndex) {
		this.seqIndex = seqIndex;
	}

	public double[] getIndices() {
		return indices;
	}

	public void setIndices(double[] indices) {
		this.indices = indices;
	}

	

	@Override
	public boolean isBad() {
		return bad;
	}

	/**
	 * Expects tab-separated text with chromosome, start and stop in the first three columns, and
	 * ignores further columns. Null, empty or short input marks the bed bad instead of throwing.
	 */
	public VariantBed(String variantLine) {

		if ((variantLine == null) || (variantLine.isEmpty())) {
			setBad(true);
		} else {
			String[] tokens = variantLine.split("\t");
			if ((tokens == null) || (tokens.length < 3)) {
				setBad(true);
			} else {
				Chr = tokens[0];
				ChrIndex = Utils.ChrAsInt(tokens[0]);
				// A non-integer start or stop throws NumberFormatException out of the constructor;
				// it is not recorded as bad.
				start = Integer.parseInt(tokens[1]);
				stop = Integer.parseInt(tokens[2]);
			}
		}

		
	}

	private void setBad(boolean b) {
		this.bad=b;
		
	}


	/**
	 * byteSeq must be non-null: its length sets the size of indices, and it is loaded into root
	 * before the root coordinates are read back.
	 */
	public VariantBed(String chr, int newstart, int newend, byte[] byteSeq) {
		this.Chr = chr;
		this.ChrIndex=Utils.ChrAsInt(chr);
		this.start = newstart;
		this.stop = newend;
		this.seq = byteSeq;
		root.AddRefSeq(start, stop, byteSeq);
		indices=new double[byteSeq.length];
		rootCgrCoords=root.getRootNode();
	}
		
	public Location add(Location loc) {
		return null;
	}
	public int getStart() {
		return start;
	}


	public int getStop() {
		return stop;
	}


	public String getChrString() {
		return Chr;
	}
	
	public int getChr(){
		return ChrIndex;
	}
	


	
	@Override
	public Location add(SAMRecord rec) {
		return this;
	}


	/**
	 * For each component node, key is used as the offset into indices and seq, and coords[2] as
	 * the span length. Each reference-matching span adds 1 to indices[key] through indices[key +
	 * coords[2] - 1]. For example, key 4 and length 3 increments slots 4, 5 and 6. A bed built
	 * without a sequence would fail here on the null array unless root has no component nodes.
	 */
	public void resolveIndices(){
		if((root.getComponentNodes()==null) ||(root.getComponentNodes().isEmpty())) return;
		root.getComponentNodes().keySet().forEach((Integer key)->{
			root.getComponentNodes().get(key).forEach((int[] coords)->{
				if (CheckRef(coords))
					IntStream.range(key, key + coords[2]).forEach(i->indices[i]++);
				else {
					getMismatches(coords, key);		//add in seq
				}
			});
		});
		
		return;
		
	}

	private int[] getMismatches(int[] coords, int order) {
		// Collects the bases seq[order] through seq[order + coords[2] - 1] in order, as
		// characters, and hashes them into root.
		List<Character> mismatchSeq = IntStream.range(order, order + coords[2]).boxed().sequential().map(i->(char)seq[i]).collect(Collectors.toList());
		root.hash(mismatchSeq);
		return null;
		
		
	}


	private boolean CheckRef(int[] coords) {
		// A span counts as reference when it lies at distance 0 from the root or is a suffix of
		// the root node.
		if((root.distanceFromRoot(coords)==0)|| (root.isSuffix(root.getRootNode(), coords)))
			{
				return true;
			}
			else
			{
				return false;
			}
		
	}

	public int[] getPositionsOfM(SAMRecord rec){  //positions in terms of deltas - you have to add delta to start and also need position in read, not just reference
		int offset = 0;
		// A read that begins before the interval starts with an offset equal to the gap. For
		// example, with start 100 and an alignment start of 90, the offset begins at 10.
		if (rec.getAlignmentStart()<start){
			offset += start-rec.getAlignmentStart();
		}
		Builder indexCoords = IntStream.builder(); 
		Cigar cigar = rec.getCigar();
		boolean flag=false;
		for (CigarElement comp: cigar.getCigarElements()){
			flag=false;
			switch(comp.getOperator()){
			case H:
				break;

			case P:
				break;

			// There is no break here, so an insertion first advances the offset by its length and
			// then falls through. It then also records an offset pair like an M element.
			case I:
				offset+=comp.getLength();

			case M:  

				flag=true;
			case EQ:
				flag=true;
			case X:
				flag=true;
				{
					// Each M, EQ or X element adds the pair (offset, offset + length) and advances
					// the offset. When the end passes stop - start, the end is clamped and the
					// offset is not advanced. For example, with span 50, offset 40 and length 20,
					// the pair is (40, 50) and the offset stays at 40.
					int newoffset=offset+comp.getLength();
					if (newoffset>(stop-start)) {
						newoffset=stop-start;
						indexCoords.add(offset);
						indexCoords.add(newoffset);
					} else{
						indexCoords.add(offset);
						indexCoords.add(newoffset);
						offset=newoffset;
					}
				}
				break;


			// D, N and S elements fall out of the switch without moving the offset.
			case D:
			case N:
			case S:

			}
		}

		return null;
	}
}
