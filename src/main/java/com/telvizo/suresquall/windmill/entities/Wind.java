/*
 * Models one reference window (chromosome, start, stop) read from a tab-separated line, and
 * gathers per-position base evidence from aligned reads. The evidence goes into a map of Var
 * objects keyed by reference position, an insertion map, and arrays of deletion counts, reference
 * counts and base qualities indexed by offset from start. The usual path is addRecord, then
 * addRecordBlockwise and AddMultiBlock; reads with indels also go through AddAndConsume. After
 * that come setFilters, reduce, reduceIndels, and finally toVariant, which writes VCF-style lines.
 * The render methods null out variants, refs, build and dels, so a window can be rendered only
 * once.
 */
package com.telvizo.suresquall.windmill.entities;

import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.genepanel.constants.QCMetricKeys;
import com.telvizo.math.Utils;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.qcgr.qSM;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.WindmillModel;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Wind implements Location {

	private double seqIndex;
	/**
	 * Set by the constructor when the line cannot be parsed or start equals stop; a bad window
	 * never gets its arrays allocated.
	 */
	private boolean bad = false;
	/**
	 * Passed into every Var this window creates.
	 */
	private boolean filterMultiAllele = false;
	private String Chr;
	private int ChrIndex;
	private int start;
	private int stop;
	/**
	 * Built once by the constructor from the window's upper-case reference sequence; stays null if
	 * that fetch throws IOException.
	 */
	private qSM fmr = null;
	private boolean isOneBasedPosition = false;
	/**
	 * Matches cigar elements with operator I, D or S, so a soft clip counts here the same as an
	 * insertion or deletion.
	 */
	Predicate<CigarElement> hasIndel = (x -> (x.getOperator().equals(CigarOperator.I) || x.getOperator().equals(
			CigarOperator.D) || x.getOperator().equals(CigarOperator.S)));
	Predicate<SAMRecord> recHasIndel = (x -> x.getCigar().getCigarElements()
			.stream().anyMatch(hasIndel));
	/**
	 * Keyed by the 1-based reference position of each observed base; each Var holds both the
	 * reference and alternate bases seen at that position.
	 */
	private ConcurrentHashMap<Integer, Var> variants = new ConcurrentHashMap<Integer, Var>();
	/**
	 * Keyed by the reference position just before the insertion point, as AddAndConsume computes
	 * it (refstart - 1).
	 */
	private ConcurrentHashMap<Integer, Var> insertions = new ConcurrentHashMap<Integer, Var>();
	/**
	 * Holds one count per window offset of reads that delete that offset. reduceDel replaces it
	 * with the start offsets of the deletion entries it finds.
	 */
	private int[] dels = null;
	private int[] ins = null;
	/**
	 * Reference-supporting base counts per window offset. It is one slot longer than dels and
	 * starts at -1, so an offset no read covered reads as -1; readers wrap it in Math.abs or
	 * Math.max(…, 0).
	 */
	private int[] refs = null;
	/**
	 * Quality of the read base last seen at each window offset; AddAndConsume reads it back as the
	 * reference quality for an insertion.
	 */
	private byte[] refInd = null;
	private List<Predicate<Var>> filters = new ArrayList<Predicate<Var>>();
	/**
	 * Logical AND of every filter, built by setFilters; it is empty when the filter list is empty.
	 */
	private Optional<Predicate<Var>> combinedPredicate;
	/**
	 * Minimum alternate read count for an indel line, set by setFilters and compared with >= in
	 * the render methods.
	 */
	private int indelReadDepth = 0;
	/**
	 * Minimum allele fraction for an indel line, also compared with >=.
	 */
	private double indelAF = 0.0;
	private boolean hasVariant = true;
	private ReferenceSequence ref;
	/**
	 * Caches getNumVariantPositions; -1 means not yet computed.
	 */
	private int numvars = -1;
	private boolean hasdel = false;
	/**
	 * Deletion entries. In reduceDel each entry is [startOffset, endOffset, consensusCount], all
	 * relative to start.
	 */
	private ArrayList<TIntList> build = null;
	private String allvars;
	/**
	 * Noise-filtered copy of dels that reduceDel and getConsensus work on.
	 */
	private int[] filtered;
	private boolean hasIns = false;
	/**
	 * The deletion entry reduceDel is building. It is a field because the lambda in reduceDel must
	 * replace it, and a lambda cannot reassign a local.
	 */
	private TIntArrayList list;
	private SnppetParamsPredicates params;
	/**
	 * A read base is counted only when its quality is strictly greater than this value.
	 */
	private int baseThreshold;

	/**
	 * @return the filterMultiAllele
	 */
	public boolean isFilterMultiAllele() {
		return filterMultiAllele;
	}

	/**
	 * @param filterMultiAllele
	 *            the filterMultiAllele to set
	 */
	public void setFilterMultiAllele(boolean filterMultiAllele) {
		this.filterMultiAllele = filterMultiAllele;
	}

	/**
	 * @return the filters
	 */
	public List<Predicate<Var>> getFilters() {
		return filters;
	}

	/**
	 * @param filters
	 *            the filters to set
	 */
	public void setFilters(List<Predicate<Var>> filters,
			boolean filterMultiAllele, int indelReadDepth, double indelAF) {
		// The filters are folded left to right with Predicate.and, so evaluation stops at the
		// first filter that rejects. An empty list gives Optional.empty, and applyFilter then
		// accepts every Var.
		this.filters = filters;
		this.combinedPredicate = filters.stream().sequential()
				.reduce((predicate, predicate1) -> predicate.and(predicate1));
		this.filterMultiAllele = filterMultiAllele;
		this.indelReadDepth = indelReadDepth;
		this.indelAF = indelAF;

	}

	/**
	 * @return the hasIns
	 */
	public boolean isHasIns() {
		// Both the flag and a non-empty insertion map are needed; reduceIns can empty the map
		// after the flag was set.
		return hasIns && !insertions.isEmpty();
	}

	/**
	 * @param hasIns
	 *            the hasIns to set
	 */
	public void setHasIns(boolean hasIns) {
		this.hasIns = hasIns;
	}

	/**
	 * @return the hasdel
	 */
	public boolean isHasdel() {
		// Has a side effect: when every count in dels is zero, dels is set to null, so later calls
		// and getNumVariantPositions treat the window as having no deletions.
		if (dels != null  && Arrays.stream(dels).sum() != 0)
			return true;
		else {
			dels = null;
			return false;
		}
	}

	/**
	 * @param hasdel
	 *            the hasdel to set
	 */
	public void setHasdel(boolean hasdel) {
		this.hasdel = hasdel;
	}

	/**
	 * @return the hasVariant
	 */
	public boolean isHasVariant() {
		// Removes every Var that isRef() reports as reference-only. If nothing is left and there
		// are no deletions or insertions, it returns false without changing hasVariant.
		if (this.hasVariant && variants != null && !variants.isEmpty()) {
			variants.forEach((k, v) -> {
				if (v.isRef()) {
					variants.remove(k);
				}
			});
			if ((variants == null || variants.isEmpty()) && !isHasdel()
					&& !isHasIns()) {
				return false;
			}
			hasVariant = true;
		}
		if (!hasVariant)
			clear();
		return hasVariant;
	}

	/**
	 * Drops the variant map so its memory can be reclaimed once the window is known to have
	 * nothing to report.
	 */
	private void clear() {
		variants = null;
	}

	/**
	 * @param hasVariant
	 *            the hasVariant to set
	 */
	public void setHasVariant(boolean hasVariant) {
		this.hasVariant = hasVariant;
	}

	/**
	 * @return the seqIndex
	 */
	public double getSeqIndex() {
		return seqIndex;
	}

	/**
	 * @param seqIndex
	 *            the seqIndex to set
	 */
	public void setSeqIndex(double seqIndex) {
		this.seqIndex = seqIndex;
	}

	/**
	 * @return the chrIndex
	 */
	public int getChrIndex() {
		return ChrIndex;
	}

	/**
	 * @param i
	 *            the chrIndex to set
	 */
	public void setChrIndex(int i) {
		this.ChrIndex = i;
	}

	/**
	 * @return the fmr
	 */
	public qSM getFmr() {
		return fmr;
	}

	/**
	 * @param fmr
	 *            the fmr to set
	 */
	public void setFmr(qSM fmr) {
		this.fmr = fmr;
	}

	public void setBad(boolean bad) {
		this.bad = bad;
	}

	public void setChr(String s) {
		this.Chr = s;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	/**
	 * Leaves every array null and params unset, so only the setters and getters are usable on such
	 * an instance.
	 */
	public Wind() {
	}

	/**
	 * Builds a window from a tab separated line (chromosome, start, end);
	 * start and end are shifted by one. The window is marked bad when the
	 * line cannot be parsed.
	 * 
	 * @param line
	 * @param refSeqs
	 * @param params
	 */
	public Wind(String line, ReferenceSequence refSeqs,
			SnppetParamsPredicates params) {
		// params must be non-null, since its base threshold is read before the line is even
		// checked.
		this.params = params;
		this.baseThreshold = params.getBaseThreshold();
		if (line == null || line.isEmpty()) {
			this.setBad(true);
		} else {
			// Needs at least three tab-separated columns. A non-numeric start or end throws
			// NumberFormatException out of the constructor instead of marking the window bad.
			String[] ar = line.split("\t");
			if (ar != null && ar.length >= 3) {
				this.Chr = ar[0];
				this.ChrIndex = Utils.ChrAsInt(ar[0]);
				// Both coordinates are shifted by one. For example, "chr1\t100\t200" gives start
				// 101 and stop 201.
				this.start = Integer.parseInt(ar[1]) + 1;
				this.stop = Integer.parseInt(ar[2]) + 1;
				if (this.start == this.stop)
					this.setBad(true);
				else {
					this.ref = refSeqs;
				}
				if (fmr == null)
					try {
						fmr = new qSM(new String(refSeqs
								.getSequenceUpperCase(Chr, start, stop)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				// Recomputed after the reference fetch, so only a zero-length window is marked bad
				// here.
				this.setBad(this.start == this.stop);
			} else
				this.setBad(true);
		}
		if (!this.isBad()) {
			// For the 101..201 example, dels and ins get 101 slots and refs and refInd get 102.
			this.dels = new int[stop - start + 1];
			this.ins = new int[stop - start + 1];
			this.refs = new int[stop - start + 2];
			this.refInd = new byte[stop - start + 2];
			// Filling refs with -1 marks offsets that no read has covered yet.
			IntStream.range(0, refs.length).forEach(idx -> refs[idx] = -1);
			IntStream.range(0, refInd.length).forEach(idx -> refInd[idx] = 0);
		}
	}

	/**
	 * Windows are not merged; this always returns null.
	 */
	@Override
	public Location add(Location genericLoc) {
		return null;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getStop() {
		return stop;
	}

	@Override
	public String getChrString() {
		return Chr;
	}

	@Override
	public int getChr() {
		return this.ChrIndex;
	}

	@Override
	public boolean isBad() {
		return bad;
	}

	/**
	 * Records nothing; reads are added through addRecord, addRecordBlockwise or
	 * addRecordsAndBlocks.
	 */
	@Override
	public Location add(SAMRecord record) {
		return this;
	}

	/**
	 * Clamps an out-of-range index to the read's last base; an empty array still throws.
	 */
	private char getBaseOnRead(int i, byte[] local_readBases) {
		if (i >= local_readBases.length)
			return (char) local_readBases[local_readBases.length - 1];
		else
			return (char) local_readBases[i];
	}

	public int[] getPositionsOfM(SAMRecord rec) {
		int leftshift = 0;
		if (rec.getAlignmentStart() < this.start)
			leftshift += (this.start - rec.getAlignmentStart());
		IntStream.Builder mPositions = IntStream.builder();
		List<CigarElement> matchElements = rec.getCigar().getCigarElements();
		boolean containsM = false;
		int readpos = leftshift;
		cigars:
		for (CigarElement cigarElement : matchElements)
			switch (cigarElement.getOperator()) {
			case M:
				int curposend1 = readpos + cigarElement.getLength();
				containsM = true;
				if (curposend1 > stop - start) {
					int newpos = (stop - start);
					mPositions.add(readpos);
					mPositions.add(newpos);
					break cigars;
				} else {
					mPositions.add(readpos);
					mPositions.add(curposend1);
					readpos = curposend1;
				}
				break;
			case I:
				readpos += cigarElement.getLength();
				break;
			case EQ:
				int curposend = readpos + cigarElement.getLength();
				if (curposend > stop - start) {
					int newpos = (stop - start);
					mPositions.add(readpos);
					mPositions.add(newpos);
					break cigars;
				}
				mPositions.add(readpos);
				mPositions.add(curposend);
				readpos = curposend;
				containsM = true;
				break;
			case X:
				int curposend12 = readpos + cigarElement.getLength();
				if (curposend12 > stop - start) {
					int newpos = (stop - start);
					mPositions.add(readpos);
					mPositions.add(newpos);
					break cigars;
				} else {
					mPositions.add(readpos);
					mPositions.add(curposend12);
					readpos = curposend12;
					containsM = true;
				}
				break;
			case D:
				break;
			case N:
				break;
			case S:
				break;
			case H:
				break;
			case P:
				break;
			}
		if (containsM) {
			return mPositions.build().toArray();
		} else
			return null;

	}

	public Stream.Builder<int[]> getPositionsOfMBoth(SAMRecord rec) {
		int leftshiftRef = this.start;
		int leftshiftRead = this.stop;
		int lastMrefend = rec.getAlignmentStart();
		int finrefend = lastMrefend;
		if (rec.getAlignmentStart() < this.start)
			lastMrefend += (this.start - rec.getAlignmentStart());
		if (rec.getAlignmentStart() > this.start)
			leftshiftRef += (rec.getAlignmentStart() - this.start);

		Stream.Builder<int[]> mPositions = Stream.<int[]> builder();
		List<CigarElement> cigarElements = rec.getCigar().getCigarElements();
		boolean containsM = false;

		for (CigarElement cigarElement : cigarElements)
			switch (cigarElement.getOperator()) {
			case M:
			case EQ:
			case X:
				// if second segment was covered skip all M also
				if (finrefend > this.stop || leftshiftRead > this.stop) {
					if (!containsM) {
						int curposend1 = lastMrefend
								+ cigarElement.getLength();
						finrefend = Math.min(this.stop, Math.min(curposend1,
								rec.getAlignmentEnd()));
						if (finrefend < lastMrefend)
							finrefend = lastMrefend;
						else {
							leftshiftRead = Math.min(finrefend - lastMrefend
									+ leftshiftRef, this.stop);
							mPositions.add(new int[] { lastMrefend, finrefend,
									leftshiftRef, leftshiftRead });
							containsM = true;
						}
					}
				} else {
					// otherwise take range till end of second segment
					int curposend1 = lastMrefend + cigarElement.getLength();
					finrefend = Math.min(this.stop, Math.min(curposend1,
							rec.getAlignmentEnd()));
					if (finrefend < lastMrefend)
						finrefend = lastMrefend;
					else {
						leftshiftRead = Math.min(finrefend - lastMrefend
								+ leftshiftRef, this.stop);
						mPositions.add(new int[] { lastMrefend, finrefend,
								leftshiftRef, leftshiftRead });
						containsM = true;
					}
					lastMrefend = finrefend;
					leftshiftRef = leftshiftRead;
				}
				break;
			case I:
				lastMrefend += cigarElement.getLength();
				finrefend = lastMrefend;
				containsM = false;
				break;
			case D:
				leftshiftRead = Math.min(leftshiftRef + cigarElement.getLength(), this.stop);
				containsM = false;
				leftshiftRef = leftshiftRead;
				break;
			case N:
				containsM = false;
				break;
			case S:
				lastMrefend += cigarElement.getLength();
				finrefend = lastMrefend;
				containsM = false;
				break;
			case H:
				containsM = false;
				break;
			case P:
				containsM = false;
				break;
			}
		if (containsM)
			return mPositions;
		else
			return null;

	}

	/**
	 * Adds the variant positions, the length of dels (per-offset counts, or the entry starts after
	 * reduceDel) and the insertion count. The sum is cached, so later changes to these collections
	 * do not alter it.
	 */
	public int getNumVariantPositions() {
		if (numvars < 0) {
			numvars = variants.keySet().size();
			if (this.isHasdel())
				numvars += dels.length;
			if (this.isHasIns())
				numvars += (insertions.size());
		}
		return numvars;
	}

	/**
	 * Example output: "chr1:101_201:3" followed by a newline.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Chr + ":");
		sb.append(start + "_");
		sb.append(stop + ":");
		sb.append(this.getNumVariantPositions() + "\n");
		return sb.toString();
	}

	/**
	 * Builds one string: the SNV lines from Var.toVarString, then insertion lines, then deletion
	 * lines. It returns a single FILTERED line when no variant positions were counted.
	 */
	public String toVariants() {
		String tab = "\t";
		String prefix = Chr + tab;
		String vars = "";
		if (this.getNumVariantPositions() > 0) {
			if (variants != null)
			for (Integer varpos : variants.keySet()) {
				String chrstring = Chr + tab + varpos + tab + "." + tab;
				vars += variants.get(varpos).toVarString(chrstring);
			}
			allvars = vars;
			if (this.isHasIns()) {
				insertions
						.keySet()
						.stream()
						.forEach(
								(Integer k) -> {
									Var v = insertions.get(k);
									// ALT is the reference base followed by the first inserted
									// sequence key; an ALT equal to REF is skipped.
									String ref = String.valueOf((char) v
											.getRefBase());
									String alt = ref
											+ v.getInsAlt().keys()
													.nextElement();

									if (!alt.equalsIgnoreCase(ref)) {

										String chrpos = Chr + tab + k + tab
												+ "." + tab;

										String insString = chrpos + ref + tab
												+ alt + tab
												+ Math.max(params.getCallQT(), 150) + tab
												+ "Pass" + tab;
										double ar = v.getInsAlt()
												.get(v.getInsAlt().keySet()
														.stream().findFirst().get());
										// Depth is the absolute reference count at the position
										// plus the alt count. For example, refs 30 and ar 10 give
										// DP 40 and AF 0.25, which is written as 0/1; above 0.75
										// it becomes 1/1.
										int refforin = Math.abs(refs[k - start])
												+ (int) ar;
										double af = Math.min(
												ar / refforin, 1);
										String dp4 = refs[k - start] + "," + 0
												+ "," + (int) ar + "," + 0;
										StringBuffer data = new StringBuffer();
										String sep = ";", eq = "=";
										data.append("DP" + eq);
										data.append(refforin + "");
										data.append(sep);
										data.append("DP4" + eq);
										data.append(dp4 + sep);
										data.append("AF1" + eq);
										data.append(af + sep);
										data.append("MQ" + eq);
										data.append("16" + sep);

										data.append(tab);
										data.append("GT:PL:GQ");
										data.append(tab);
										if (af > 0.75)
											data.append("1/1:0,12,32:255");
										else
											data.append("0/1:0,12,32:100");
										insString += data.toString()  + "\n";
										allvars += insString;

									}
								});

			}

			if (dels != null && dels.length > 0 && build != null
					&& !build.isEmpty()) {
				// The reduce walks consecutive entries. Each step compares entry k with the next
				// entry v and passes v on, so a deletion line is written only for neighbours whose
				// offsets are less than 20 apart.
				Optional<Integer> deletions = build
						.stream()
						.reduce(
								(TIntList k, TIntList v) -> {
									int distance = Math.abs(v.get(0)
											- k.get(0));
									if (distance < 20) {
										try {
											int deletionstart = start + k.get(0);
											int length = Math.abs(v.get(0)
													- k.get(0));
											// REF is the reference span from the first entry's
											// offset up to the next entry's; ALT is its first
											// base.
											byte[] refString = ref
													.getSequenceUpperCase(
															Chr,
															deletionstart,
															deletionstart
																	+ length);
											String delsSpan = new String(
													refString);
											String delsAlt = delsSpan
													.substring(0, 1);
											if (!delsAlt.isEmpty()
													&& !delsAlt
															.equalsIgnoreCase(delsSpan)) {
												String delsVarString = Chr
														+ tab
														+ deletionstart
														+ tab
														+ "."
														+ tab
														+ delsSpan
														+ tab
														+ delsAlt
														+ tab
														+ Math.max(
																params.getCallQT(),
																150) + tab
														+ "Pass" + tab;
												double readEvidenceAFTot = Math
														.abs(k.get(1));
												int refEvidenceDepth = Math
														.abs(refs[k.get(0)])
														+ (int) readEvidenceAFTot;
												double af = Math
														.min(readEvidenceAFTot
																/ refEvidenceDepth,
																1);
												// The DP4 reference count is the rounded mean of
												// refs across the deletion span, limited to the
												// array length.
												OptionalDouble refAverage = IntStream
														.range(k.get(0),
																Math.min(k.get(0) + length, refs.length))
														.map((kv) -> refs[kv])
														.average();
												int refconsensus = refs[k
														.get(0)];
												if (refAverage.isPresent())
													refconsensus = (int) Math
															.round(refAverage
																	.getAsDouble());
												String dp4 = refconsensus + ","
														+ 0 + ","
														+ (int) readEvidenceAFTot
														+ "," + 0;

												StringBuffer data = new StringBuffer();
												String sep = ";", eq = "=";
												data.append("DP" + eq);
												data.append(refEvidenceDepth
														+ "");
												data.append(sep);
												data.append("DP4" + eq);
												data.append(dp4 + sep);
												data.append("AF1" + eq);
												data.append(af + sep);
												data.append("MQ" + eq);
												data.append("16" + sep);

												data.append(tab);
												data.append("GT:PL:GQ");
												data.append(tab);
												if (af > 0.75)
													data.append("1/1:0,12,32:10");
												else
													data.append("0/1:0,12,32:10");

												String delsTotalString = delsVarString
														+ data.toString() + "\n";

												allvars += delsTotalString;

											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									return v;
								}).map((d) -> 1);
				// Frees the per-window arrays after rendering, so a second call finds no deletion
				// data.
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				
				return allvars;
			
			} else {
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				return allvars;
			}
		} else {
			return prefix + start + tab + "FILTERED" + "\n";
		}

	}

	/**
	 * Similar to toVariant, but an insertion is written only when its count exceeds 10 and its
	 * offset lies strictly inside refs, with depth taken from refs. The returned Iterable wraps a
	 * single stream's iterator, so it can be iterated only once.
	 */
	public Iterable<String> toVariantStreamOld() {
		WindmillModel model = new WindmillModel(2, 0.0001f);
		String tab = "\t";
		String prefix = Chr + tab;
		Stream.Builder<String> varstream = Stream.builder();
		if (this.getNumVariantPositions() > 0) {
			for (Integer varpos : variants.keySet()) {
				String chrstring = Chr + tab + varpos + tab + "." + tab;
				String addToStream = variants.get(varpos).toVarString(
						chrstring);
				if (!addToStream.startsWith("chr"))
					System.out.println(addToStream);
				System.out.println(addToStream);
				if (!addToStream.isEmpty()) {
					if (!addToStream.contains("GT:PL:GQ"))
						System.out.println("variant");
					varstream.add(addToStream);
				}
			}

			if (this.isHasIns()) {
				insertions
						.keySet()
						.stream()
						.forEach(
								(Integer k) -> {
									Var varLoc = insertions.get(k);
									String refBase = String.valueOf((char) varLoc
											.getRefBase());
									String altpotential = refBase
											+ varLoc.getInsAlt()
													.keys().nextElement();

									if (!altpotential
											.equalsIgnoreCase(refBase)) {
										String base = varLoc
												.getInsAlt()
												.keySet()
												.stream()
												.findFirst()
												.get();
										// Alternate support is the count stored under the first
										// key of the insertion map.
										double ar = varLoc
												.getInsAlt().get(base);

										if ((k - start) < refs.length
												&& (k - start) > 0
												&& ar > 10
												) {

											int refforin = Math
													.abs(refs[Math.abs(k - start)])
													+ (int) ar;
											double aFIn = Math.min(
													(ar / refforin),1);
											if (ar >= indelReadDepth
													&& aFIn >= indelAF) {

												String chrposIn = Chr + tab
														+ k + tab + "." + tab;

												String insString = chrposIn
														+ refBase
														+ tab
														+ altpotential
														+ tab
														+ "150"
														+ tab + "Pass" + tab;
												int[] adforIn = new int[] {
														Math.max(
																refs[Math.abs(k
																		- start)],
																0), 0,
														(int) ar, 0 };
												String dp4In = Math
														.max(refs[Math
																.abs(k - start)],
																0)
														+ "," + 0 + "," + (int) ar + ","
														+ 0;

												StringBuffer infoForIn = new StringBuffer();
												String sep = ";", eq = "=";
												infoForIn.append("ALTCOUNT"
														+ eq);
												infoForIn.append((int) ar + "");
												infoForIn.append(sep);
												infoForIn.append("DP" + eq);
												infoForIn.append(refforin + "");
												infoForIn.append(sep);
												infoForIn.append("DP4" + eq);
												infoForIn.append(dp4In + sep);
												infoForIn.append("AF1" + eq);
												infoForIn.append(aFIn + sep);
												infoForIn.append("MQ" + eq);
												infoForIn.append("16" + sep);

												infoForIn.append(tab);
												infoForIn.append("GT:PL:GQ");
												infoForIn.append(tab);
												// The genotype comes from the model's indel
												// likelihoods. If that string is null or empty, the
												// code falls back to 1/1 when AF is above 0.75 and
												// to 0/1 otherwise.
												String indel_genotypeIn = WindmillModel
														.getGenotypeIndel(model
																.getIndelGenotypeLikelihoods(
																		varLoc, adforIn));
												if (indel_genotypeIn != null
														&& !indel_genotypeIn
																.isEmpty()) {
													infoForIn
															.append(indel_genotypeIn);
												} else if (aFIn > 0.75)
													infoForIn
															.append("1/1:0,12,32:10");
												else
													infoForIn
															.append("0/1:0,12,32:10");
												String fullIndelString = insString
														+ infoForIn.toString()
																.trim()
														+ "\n";

												if (!fullIndelString.isEmpty()) {
													if (!fullIndelString
															.contains("GT:PL:GQ"))
														System.out
																.println("variant");
													varstream
															.add(fullIndelString);
												}
											}
										}

									}
								});

			}

			if (dels != null && dels.length > 0 && build != null
					&& !build.isEmpty()) {
				// Only entries of size 3 with a consensus count above 3 become deletion lines.
				Integer deletions = build.
						stream().
						map((k) -> {
							if (k.size() == 3 && k.get(2) > 3) {
								try {
									int deletionstart = start + k.get(0);
									int length = Math.abs(k.get(1) - k.get(0));
									byte[] refString = ref
											.getSequenceUpperCase(
													Chr,
													deletionstart,
													deletionstart + length);
									String delsSpan = new String(refString);
									String delsAlt = "";
									if (delsSpan != null
											&& !delsSpan.isEmpty()
											&& delsSpan.length() > 1)
										delsAlt = delsSpan.substring(0, 1);
									if (!delsAlt.isEmpty()
											&& !delsAlt
													.equalsIgnoreCase(delsSpan)) {
										double ar = k.get(2);
										// Reference depth is the mean reference count strictly
										// inside the deletion span (see getRefConsensus).
										int refDel = getRefConsensus(
												k.get(0), k.get(1));
										int refforin = refDel + (int) ar;

										double aFDel = Math.min(
												(ar / refforin), 1);
										if (ar >= indelReadDepth
												&& aFDel >= indelAF) {

											String chrPosition = Chr + tab
													+ deletionstart + tab + "."
													+ tab;

											String delString = chrPosition
													+ delsSpan
													+ tab
													+ delsAlt
													+ tab
													+ "150"
													+ tab + "Pass" + tab;
											String delsdp4 = Math.max(
													refs[k.get(0)], 0)
													+ "," + 0 + "," + (int) ar
													+ "," + 0;
											int[] adfordel = new int[] {
													Math.max(refDel, 0), 0,
													(int) ar, 0 };

											StringBuffer infoForIn = new StringBuffer();
											String sep = ";", eq = "=";
											infoForIn.append("ALTCOUNT" + eq);
											infoForIn.append((int) ar + "");
											infoForIn.append(sep);
											infoForIn.append("DP" + eq);
											infoForIn.append(refforin + "");
											infoForIn.append(sep);
											infoForIn.append("DP4" + eq);
											infoForIn.append(delsdp4 + sep);
											infoForIn.append("AF1" + eq);
											infoForIn.append(aFDel + sep);
											infoForIn.append("MQ" + eq);
											infoForIn.append("16" + sep);

											infoForIn.append(tab);
											infoForIn.append("GT:PL:GQ");
											infoForIn.append(tab);
											String indel_genotypeDelCheck = WindmillModel
													.getGenotypeIndel(model
															.getIndelGenotypeLikelihoods(
																	adfordel,
																	(byte) 50,
																	(byte) 50));
											if (indel_genotypeDelCheck != null
													&& !indel_genotypeDelCheck
															.isEmpty()) {
												infoForIn
														.append(indel_genotypeDelCheck);
											} else if (aFDel > 0.75)
												infoForIn
														.append("1/1:0,12,32:10");
											else
												infoForIn
														.append("0/1:0,12,32:10");
											String fullDelString = delString
													+ infoForIn.toString()
															.trim() + "\n";

											if (!fullDelString.isEmpty()) {
												if (!fullDelString
														.contains("GT:PL:GQ"))
													System.out
															.println("variant");
												varstream.add(fullDelString);
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return k;
						}).mapToInt((k) -> k.get(2)).sum();
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				return varstream.build()::iterator;
			} else {
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				return varstream.build()::iterator;
			}
		} else {
			varstream
					.add(prefix + start + tab + "FILTERED" + "\n");
			return varstream.build().parallel()::iterator;
		}

	}

	/**
	 * Renders the window as a list of VCF-style lines. SNVs come from each Var's own formatter.
	 * Insertions and deletions must pass both the read-depth and allele-fraction thresholds set by
	 * setFilters, and their genotype comes from WindmillModel when it returns one. A window with
	 * no counted positions yields one FILTERED line.
	 */
	public List<String> toVariant() {
		WindmillModel model = new WindmillModel(2, 0.0001f);
		String tab = "\t";
		String prefix = Chr + tab;
		Stream.Builder<String> varstream = Stream.<String> builder();
		if (this.getNumVariantPositions() > 0) {
			if (variants != null && !variants.isEmpty()) {
				for (Integer varpos : variants.keySet()) {
					String chrstring = Chr + tab + varpos + tab + "." + tab;
					String addToStream = variants.get(varpos).toVarString(
							chrstring);
					if (!addToStream.isEmpty()) {
						varstream.add(addToStream);
					}
				}
			}

			if (this.isHasIns()) {
				insertions
						.keySet()
						.stream()
						.forEach(
								(Integer k) -> {
									Var varLoc = insertions.get(k);
									String refBase = String.valueOf((char) varLoc
											.getRefBase());
									String altpotential = refBase
											+ varLoc.getInsAlt()
													.keys().nextElement();

									if (!altpotential
											.equalsIgnoreCase(refBase)) {
										String base = varLoc
												.getInsAlt()
												.keySet()
												.stream()
												.findFirst()
												.get();
										double ar = varLoc
												.getInsAlt().get(base);

										// The offset must lie strictly inside refs, and the alt
										// count must exceed the params read depth; indelReadDepth
										// is then checked with >= as well.
										if ((k - start) < refs.length
												&& (k - start) > 0
												&& ar > params.getIndelReadDepth()) {

											// Depth is the Var's total raised to at least the alt
											// count, so AF never exceeds 1. For example, a total
											// of 40 and 12 alt reads give AF 0.3.
											int refforin =  varLoc.getTotal();
											if(refforin<ar)
												refforin = (int)ar;
											double aFIn = Math.min(
													(ar / refforin), 1);
											if (ar >= indelReadDepth
													&& aFIn >= indelAF) {

												String chrposIn = Chr + tab
														+ k + tab + "." + tab;

												String insString = chrposIn
														+ refBase
														+ tab
														+ altpotential
														+ tab
														+ Math.max(params.getCallQT(), 150)
														+ tab + "Pass" + tab;
												// The DP4-style array is {ref, 0, alt, 0}, with the
												// reference count floored at 0 so an uncovered -1
												// does not go negative.
												int[] adforIn = new int[] {
														Math.max(
																refs[Math.abs(k
																		- start)],
																0), 0,
														(int) ar, 0 };
												String dp4In = Math
														.max(refs[Math
																.abs(k - start)],
																0)
														+ "," + 0 + "," + (int) ar + ","
														+ 0;

												StringBuffer infoForIn = new StringBuffer();
												String sep = ";", eq = "=";
												infoForIn.append("ALTCOUNT"
														+ eq);
												infoForIn.append((int) ar + "");
												infoForIn.append(sep);
												infoForIn.append("DP" + eq);
												infoForIn.append(refforin + "");
												infoForIn.append(sep);
												infoForIn.append("DP4" + eq);
												infoForIn.append(dp4In + sep);
												infoForIn.append("AF1" + eq);
												infoForIn.append(aFIn + sep);
												infoForIn.append("MQ" + eq);
												infoForIn.append("16" + sep);

												infoForIn.append(tab);
												infoForIn.append("GT:PL:GQ");
												infoForIn.append(tab);
												String indel_genotypeIn = WindmillModel
														.getGenotypeIndel(model
																.getIndelGenotypeLikelihoods(
																		varLoc, adforIn));
												if (indel_genotypeIn != null
														&& !indel_genotypeIn
																.isEmpty()) {
													infoForIn
															.append(indel_genotypeIn);
												} else if (aFIn > 0.75)
													infoForIn
															.append("1/1:0,12,32:10");
												else
													infoForIn
															.append("0/1:0,12,32:10");
												String fullIndelString = insString
														+ infoForIn.toString()
																.trim()
														+ "\n";

												if (!fullIndelString.isEmpty()) {
													varstream
															.add(fullIndelString);
												}
											}
										}

									}
								});

			}

			// Entries are [startOffset, endOffset, consensusCount]. Only those with three values
			// and a count above 3 are considered.
			if (dels != null && dels.length > 0) {
				Integer deletions = build
						.stream().
						map((TIntList k) -> {
							if (k.size() == 3 && k.get(2) > 3) {
								try {
									int deletionstart = start + k.get(0);
									int length = Math.abs(k.get(1) - k.get(0));
									// The fetch starts one base before the deletion start so the
									// first base can serve as the anchor written as ALT. The span
									// must hold more than one base, otherwise ALT stays empty and
									// no line is written.
									byte[] refString = ref
											.getSequenceUpperCase(
													Chr,
													deletionstart - 1,
													deletionstart - 1 + length);
									String delsSpan = new String(refString);
									String delsAlt = "";
									if (delsSpan != null
											&& !delsSpan.isEmpty()
											&& delsSpan.length() > 1)
										delsAlt = delsSpan.substring(0, 1);
									if (!delsAlt.isEmpty()
											&& !delsAlt
													.equalsIgnoreCase(delsSpan)) {
										double ar = k.get(2);
										int refDel = getRefConsensus(
												k.get(0), k.get(1));
										int refforin = refDel + (int) ar;

										double aFDel = Math.min(
												(ar / refforin), 1);
										if (ar >= indelReadDepth
												&& aFDel >= indelAF) {

											String chrPosition = Chr + tab
													+ deletionstart + tab + "."
													+ tab;

											String delString = chrPosition
													+ delsSpan
													+ tab
													+ delsAlt
													+ tab
													+ Math.max(params.getCallQT(), 150)
													+ tab + "Pass" + tab;
											// The DP4 reference count uses refs at the deletion
											// start, while DP uses the consensus reference depth
											// across the span.
											String delsdp4 = Math.max(
													refs[k.get(0)], 0)
													+ "," + 0 + "," + (int) ar
													+ "," + 0;
											int[] adfordel = new int[] {
													Math.max(refDel, 0), 0,
													(int) ar, 0 };

											StringBuffer infoForIn = new StringBuffer();
											String sep = ";", eq = "=";
											infoForIn.append("ALTCOUNT" + eq);
											infoForIn.append((int) ar + "");
											infoForIn.append(sep);
											infoForIn.append("DP" + eq);
											infoForIn.append(refforin + "");
											infoForIn.append(sep);
											infoForIn.append("DP4" + eq);
											infoForIn.append(delsdp4 + sep);
											infoForIn.append("AF1" + eq);
											infoForIn.append(aFDel + sep);
											infoForIn.append("MQ" + eq);
											infoForIn.append("16" + sep);

											infoForIn.append(tab);
											infoForIn.append("GT:PL:GQ");
											infoForIn.append(tab);
											// Deletions are scored from the count array with fixed
											// quality bytes of 50, unlike insertions, which pass
											// the Var itself.
											String indel_genotypeDelCheck = WindmillModel
													.getGenotypeIndel(model
															.getIndelGenotypeLikelihoods(
																	adfordel,
																	(byte) 50,
																	(byte) 50));
											if (indel_genotypeDelCheck != null
													&& !indel_genotypeDelCheck
															.isEmpty()) {
												infoForIn
														.append(indel_genotypeDelCheck);
											} else if (aFDel > 0.75)
												infoForIn
														.append("1/1:0,12,32:10");
											else
												infoForIn
														.append("0/1:0,12,32:10");
											String fullDelString = delString
													+ infoForIn.toString()
															.trim() + "\n";

											if (!fullDelString.isEmpty()) {
												varstream.add(fullDelString);
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return k;
						}).mapToInt((TIntList k) -> k.get(2)).sum();
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				return varstream.build().collect(Collectors.toList());
			} else {
				this.variants = null;
				this.refs = null;
				this.build = null;
				this.dels = null;
				return varstream.build().collect(Collectors.toList());
			}
		} else {
			varstream
					.add(prefix + start + tab + "FILTERED" + "\n");
			return varstream.build().collect(Collectors
					.toList());
		}

	}

	public static void main(String[] args) {
	}

	/**
	 * Older reduction. Deletion counts of 10 or less become zero, and each step between
	 * neighbouring offsets whose change passes the 20% rule becomes a [pos-1, |change|] entry.
	 * dels is then replaced by those offsets. Insertions are reduced through Var.reduceIndel, and
	 * those left with no count are dropped.
	 */
	public Wind reduceIndelsOld() {
		this.build = new ArrayList<TIntList>();
		if (this.isHasdel()) {
			IntUnaryOperator noiseFilter = k -> {
				if (k > 10) {
					return k;
				} else
					return 0;
			};
			filtered = Arrays.stream(dels).sequential().map(noiseFilter).toArray();

			IntConsumer actionAtPosWise = pos -> {
				TIntList indels = new TIntArrayList();
				int delssubbed = filtered[pos] - filtered[pos - 1];
				if (!build.isEmpty()) {
					TIntList prevLocation = build.get(build.size() - 1);
					int previousLocCount = delssubbed;
					try {
						previousLocCount = prevLocation.get(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (delssubbed == 0 && pos == filtered.length - 1) {
						indels.add(pos - 1);
						indels.add(Math.abs(Math.max(filtered[pos], 1)));
						build.add(indels);
					}
					if (((int) Math.signum(delssubbed) == (int) Math
							.signum(previousLocCount))) {

						if (delssubbed > 0.2 * (Math.max(filtered[pos],
								filtered[pos - 1]))) {
							indels.add(pos - 1);
							indels.add(Math.abs(delssubbed));
							build.add(indels);
						}
					} else if (filtered[pos] != 0 && filtered[pos - 1] != 0) {
						if (Math.abs(delssubbed) > 0.2 * (Math.max(
								filtered[pos], filtered[pos - 1]))) {
							indels.add(pos - 1);
							indels.add(Math.abs(delssubbed));
							build.add(indels);
						}
					} else {
						indels.add(pos - 1);
						indels.add(Math.abs(delssubbed));
						build.add(indels);
					}
				} else if ((filtered[pos] - filtered[pos - 1]) != 0) {
					indels.add(pos - 1);
					indels.add(Math.abs((filtered[pos] - filtered[pos - 1])));
					build.add(indels);
				}

			};

			IntStream.range(1, filtered.length).forEachOrdered(
					actionAtPosWise);
			IntStream uniquePos = build.stream().sequential()
					.mapToInt((x) -> x.get(0));
			dels = uniquePos.toArray();
		}
		if (this.isHasIns()) {
			insertions
					.keySet()
					.parallelStream()
					.forEach(
							(k) -> {
								Var vari = insertions.get(k);
								vari.reduceIndel();
								if (vari.getInsCount() > 0) {
									insertions.put(k, vari);
								} else {
									insertions.remove(k);
								}
							});
		}

		return this;
	}

	/**
	 * Resets build, then reduces deletions and insertions, marking the window as having variants
	 * whenever either exists. Both isHas checks can null dels or test the maps as a side effect.
	 */
	public Wind reduceIndels() {
		this.build = new ArrayList<TIntList>();
		if (this.isHasdel() && this.isHasIns()) {
			this.setHasVariant(true);
			IntConsumer act = (x) -> {
				if (x == 0)
					reduceDel();
				else
					reduceIns();
			};
			// Runs reduceDel and reduceIns concurrently on a two-element parallel stream.
			// reduceDel works on dels, filtered, list and build; reduceIns works on insertions and
			// reads variants and refs.
			IntStream.range(0, 2).parallel().forEach(act);
		} else if (this.isHasdel()) {
			reduceDel();
			this.setHasVariant(true);
		} else if (this.isHasIns()) {
			System.out.println("here");
			reduceIns();
			this.setHasVariant(true);
		}
		return this;
	}

	/**
	 * For each insertion key k, sets the Var's total from the SNV Var at the same key, capped at
	 * refs[k - start + 1]. Without such a Var, the total comes straight from refs when the offset
	 * is in range; Math.abs keeps the index non-negative. Example: start 101 and k 150 read
	 * refs[50].
	 */
	public void reduceIns() {
		if (Chr.equalsIgnoreCase("chr7") && start < 148106475 && stop > 148106475) {
			System.out.println("here");
		}
		// ConcurrentHashMap allows entries to be replaced or removed while its key set is being
		// streamed.
		insertions
				.keySet()
				.parallelStream()
				.forEach(
						(k) -> {
							Var vari = insertions.get(k);
							if (variants != null) {
								if (variants.containsKey(k)) {
									int total = variants.get(k).getTotal();
									vari.setTotal(total);
									if (total > refs[Math.abs(k - start + 1)])
										vari.setTotal(refs[Math.abs(k - start
												+ 1)]);

								} else {
									if ((k - start + 1) < refs.length) {
										vari.setTotal(refs[Math.abs(k - start
												+ 1)]);
									}

								}
							}
							// After reduceIndel, insertions with no remaining count are removed so
							// they are not rendered.
							vari.reduceIndel();
							if (vari.getInsCount() > 0) {
								insertions.put(k, vari);
							} else {
								insertions.remove(k);
							}

						});
	}

	/**
	 * Turns per-offset deletion counts into [startOffset, endOffset, consensusCount] entries in
	 * build. A rise from zero opens an entry, a fall to zero closes it, and a step larger than
	 * max(3, smaller neighbour) splits it. Example: filtered [0,0,8,8,8,0] opens at offset 1 and
	 * closes at pos 5, giving the entry [1,4,8]. Afterwards dels and filtered hold the entry start
	 * offsets.
	 */
	public void reduceDel() {

		IntUnaryOperator noiseFilter = k -> {
			// Negative values pass through unchanged, and counts of 5 or less are zeroed.
			if (k < 0)
				return k;
			if (k > 5) { // low deletion counts are treated as noise
				return k;
			} else
				return 0;
		};
		filtered = Arrays.stream(dels).sequential().map(noiseFilter).toArray();

		if (filtered != null && filtered.length != 0) {
			// With a single offset, any positive count becomes the entry [0,0,count].
			if (filtered.length == 1) {
				// trivial case
				if (filtered[0] > 0) {
					TIntList list = new TIntArrayList();
					list.add(0);
					list.add(0);
					list.add(filtered[0]);
					build.add(list);
				}
			} else {
				list = new TIntArrayList();

				IntConsumer actionAtPosWise = pos -> {
					// This branch covers the edges of a run, where exactly one neighbour is zero
					// and the sum is positive; two zeros fall through to the step test with delta
					// 0 and do nothing.
					if ((filtered[pos - 1] == 0 || filtered[pos] == 0)
							&& filtered[pos - 1] + filtered[pos] > 0) {
						if (filtered[pos - 1] == 0 && filtered[pos] > 0) {
							// start pos of new deletion in read
							list.add(pos - 1);
						}
						// An entry closes only while list holds just its start offset; its
						// consensus is the mean count strictly between the start and pos.
						if (filtered[pos - 1] > 0 && filtered[pos] == 0 && list.size() == 1) {
							// end pos of current deletion in read
							int m = getConsensus(list.get(0), pos);
							list.add(pos - 1);
							list.add(m);
							build.add(list);
							list = new TIntArrayList();
						}
					} else {
						int delssubbed = filtered[pos] - filtered[pos - 1];
						// Example: for [0,10,10,30,30,0], the step at pos 3 is 20, which exceeds
						// max(3,10). That saves [0,3,10] and restarts from offset 0; the close at
						// pos 5 then gives [0,4,20].
						if (Math.abs(delssubbed) > Math.max(3, Math.min(filtered[pos],
								filtered[pos - 1]))) {
							if (list.size() == 1) {
								// current deletion reached end, save
								// current start pos
								int adds = list.get(0);
								int m = getConsensus(adds, pos);
								list.add(pos);
								list.add(m);
								build.add(list);
								// refill afresh with the same start pos for
								// next deletion
								list = new TIntArrayList();
								list.add(adds);
							} else if (build.size() > 0) {
								// get the previous value
								int previndel = build.get(build.size() - 1)
										.get(0);
								int m = getConsensus(previndel, pos);
								list.add(previndel);
								list.add(pos);
								list.add(m);
								build.add(list);
								list = new TIntArrayList();
								list.add(previndel);
							} else {
								int adds = pos - 1;
								int m = getConsensus(adds, pos);
								list.add(pos - 1);
								list.add(pos);
								list.add(m);
								build.add(list);
								list = new TIntArrayList();
								list.add(adds);
							}
						}

					}
				};

				// Offsets are visited in order because each step depends on the list and build
				// state left by the previous one.
				IntStream.range(1, filtered.length).forEachOrdered(
						actionAtPosWise);
				IntStream uniquePos = build.stream().sequential()
						.mapToInt((x) -> x.get(0));
				dels = uniquePos.toArray();
				filtered = dels;
			}

		}
	}

	/**
	 * Integer mean of filtered over the offsets strictly between i and pos, or filtered[i] when
	 * the two are adjacent. Example: i 1 and pos 5 average filtered[2..4], so 24 / 3 gives 8.
	 */
	private int getConsensus(int i, int pos) {
		int sum = 0;
		if (i + 1 >= pos) {
			sum = filtered[i];
		} else {
			sum = IntStream.range(i + 1, pos).parallel().map((k) -> {
				return filtered[k];
			}).sum();
			sum /= Math.abs(pos - i - 1);
		}
		return sum;
	}
	/**
	 * Integer mean of refs from i+1 up to pos-2, divided by pos-i-2, or refs[i+1] when that range
	 * is empty. Example: i 1 and pos 6 average refs[2..4]. Uncovered offsets add -1 each.
	 */
	private int getRefConsensus(int i, int pos) {
		int sum = 0;
		if (i + 1 >= pos - 1) {
			sum = refs[i + 1];
		} else {
			sum = IntStream.range(i + 1, pos - 1).parallel().map((k) -> {
				return refs[k];
			}).sum();
			sum /= Math.abs(pos - i - 2);
		}
		return sum;
	}
	/**
	 * Standalone form of the older deletion reduction in reduceIndelsOld. It uses the same
	 * threshold of 10 and the same 20% step rule, and leaves [pos-1, |change|] entries in build,
	 * which must already be non-null.
	 */
	public void reduceDelold() {

		IntUnaryOperator noiseFilter = k -> {
			if (k > 10) {
				return k;
			} else
				return 0;
		};
		filtered = Arrays.stream(dels).sequential().map(noiseFilter).toArray();

		IntConsumer actionAtPosWise = pos -> {
			TIntList indels = new TIntArrayList();
			int delssubbed = filtered[pos] - filtered[pos - 1];
			if (!build.isEmpty()) {
				TIntList prevLocation = build.get(build.size() - 1);
				int previousLocCount = delssubbed;
				try {
					previousLocCount = prevLocation.get(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (delssubbed == 0 && pos == filtered.length - 1) {
					indels.add(pos - 1);
					indels.add(Math.abs(Math.max(filtered[pos], 1)));
					build.add(indels);
				}
				if (((int) Math.signum(delssubbed) == (int) Math
						.signum(previousLocCount))) {

					if (delssubbed > 0.2 * (Math.max(filtered[pos],
							filtered[pos - 1]))) {
						indels.add(pos - 1);
						indels.add(Math.abs(delssubbed));
						build.add(indels);
					}
				} else if (filtered[pos] != 0 && filtered[pos - 1] != 0) {
					if (Math.abs(delssubbed) > 0.2 * (Math.max(filtered[pos],
							filtered[pos - 1]))) {
						indels.add(pos - 1);
						indels.add(Math.abs(delssubbed));
						build.add(indels);
					}
				} else {
					indels.add(pos - 1);
					indels.add(Math.abs(delssubbed));
					build.add(indels);
				}
			} else if ((filtered[pos] - filtered[pos - 1]) != 0) {
				indels.add(pos - 1);
				indels.add(Math.abs((filtered[pos] - filtered[pos - 1])));
				build.add(indels);
			}

		};

		IntStream.range(1, filtered.length).forEachOrdered(
				actionAtPosWise);
		IntStream uniquePos = build.stream().sequential()
				.mapToInt((x) -> x.get(0));
		dels = uniquePos.toArray();

	}

	/**
	 * Applies the filters to every Var not already marked completely filtered, then deletes marked
	 * entries from the map. If no Var survives, the map is dropped, and hasVariant becomes false
	 * unless deletions or insertions remain.
	 */
	public Wind reduce() {

		if (variants != null
				&& (getNumVariantPositions() != 0 || isHasdel() || isHasIns())) {

			List<Var> correction = variants
					.keySet()
					.stream()
					.parallel()
					.map(k -> variants.get(k))
					.filter(x -> !x.isCompletelyFiltered())
					.map(x -> Filter(x))
					.filter(y -> !y.isCompletelyFiltered())
					.collect(
							Collectors.toList());
			if (correction != null && !correction.isEmpty()) {
				Consumer<Integer> removeElKey = k -> {
					if (variants.get(k).isCompletelyFiltered())
						variants.remove(k);
				};
				variants.keySet().stream().parallel()
						.forEach(removeElKey);
				if (variants.isEmpty()) {
					this.variants = null;
					this.hasVariant = false;
				}
			} else {
				this.variants = null;
            	if(!this.isHasdel() && !this.isHasIns()  )
				this.hasVariant = false;
			}

		} else
			this.hasVariant = false;
		return this;

	}

	/**
	 * A Var is marked completely filtered only when it fails the combined predicate and its alts
	 * collection is empty.
	 */
	private Var Filter(Var x) {
		if (!this.applyFilter(x) && x.alts.isEmpty())
			x.setCompletelyFiltered(true, "Filtered");
		return x;
	}

	private boolean applyFilter(Var x) {
		if (combinedPredicate.isPresent()) {
			return combinedPredicate.get().test(x);
		}
		return true;
	}

	/**
	 * Alternative entry point for adding a read. A single-M cigar goes through AddBlocks with
	 * window-relative coordinates; any other accepted cigar goes through the gap-aware
	 * AddBlocksAndGaps. Reads that do not overlap the window, are unsupported, or throw are
	 * skipped and leave the window unchanged.
	 */
	public Location addRecordsAndBlocks(SAMRecord rec, int ThreadCount) {

		boolean alignedToNegativeStrand = rec.getReadNegativeStrandFlag();
		if (Chr.equalsIgnoreCase("chr1") && rec.getAlignmentStart() <= 2441358
				&& rec.getAlignmentEnd() > 2441358) {
			System.out.println("debug");
		}
		List<AlignmentBlock> blocks = rec
				.getAlignmentBlocks();
		if (blocks == null || blocks.isEmpty())
			return this;
		int readType = getReadType(rec.getCigar(), blocks.size());
		if (readType == -1)
			return this;
		switch (readType) {
		case 0:
			try {
				int[] CoOrdsRelativeBlockStart = DetermineBlockPositions(rec);

				if (CoOrdsRelativeBlockStart != null)
					AddBlocks(rec, alignedToNegativeStrand,
							CoOrdsRelativeBlockStart);
				else
					return this;

			} catch (Exception e) {
				System.out.println("Error in adding single block");
				return this;
			}
			break;
		default:
			try {
				int[] CoOrdsRelativeBlock = DetermineBlockGapPositions(rec);
				if (CoOrdsRelativeBlock != null)
					AddBlocksAndGaps(rec, alignedToNegativeStrand,
							CoOrdsRelativeBlock);
				else
					return this;
			} catch (Exception e) {
				System.out.println("Error in adding  block");
				return this;
			}
			break;

		}
		blocks = null;

		return this;
	}

	/**
	 * Each block entry is [blockIndex, refFrom, refTo, readFrom, readTo], relative to the window
	 * and the read. Reference bytes and read bases are compared position by position. A mismatch
	 * above baseThreshold adds an alternate base to the Var at that position; a match adds a
	 * reference base and increments refs.
	 */
	private void AddBlocks(SAMRecord rec, boolean alignedToNegativeStrand,
			int[] CoOrdsRelativeBlock) {
		if (Chr.equalsIgnoreCase("chr1") && rec.getAlignmentStart() <= 2441358
				&& rec.getAlignmentEnd() > 2441358) {
			System.out.println("debug");
		}
		List<AlignmentBlock> rawBlocks = rec
				.getAlignmentBlocks();
		if (rawBlocks == null || rawBlocks.isEmpty()) {
			System.out.println("empty blocks " + rec.getCigarString());
			return;
		}
		List<int[]> CoOrdsRelativeBlockStart = DetermineBlockPositions(rawBlocks,
				CoOrdsRelativeBlock);
		if (CoOrdsRelativeBlockStart == null || CoOrdsRelativeBlockStart.isEmpty())
			return;
		for (int[] CoOrdsRelativeSingle : CoOrdsRelativeBlockStart) {
			if (CoOrdsRelativeSingle != null && CoOrdsRelativeSingle.length >= 5) {
				byte[] ref;
				// Inverted ranges are skipped. When the reference span equals the value in slot 4,
				// that slot is treated as a length and shifted by the read start in slot 3.
				if (CoOrdsRelativeSingle[2] < CoOrdsRelativeSingle[1]
						|| CoOrdsRelativeSingle[4] < CoOrdsRelativeSingle[3])
					continue;
				else if (CoOrdsRelativeSingle[2] - CoOrdsRelativeSingle[1] != CoOrdsRelativeSingle[4]
						- CoOrdsRelativeSingle[3]) {
					if (CoOrdsRelativeSingle[2] - CoOrdsRelativeSingle[1] == CoOrdsRelativeSingle[4])
						CoOrdsRelativeSingle[4] += CoOrdsRelativeSingle[3];
				}
				if (CoOrdsRelativeSingle[1] == CoOrdsRelativeSingle[2])
					CoOrdsRelativeSingle[1] = Math.max(
							CoOrdsRelativeSingle[1] - 1, 0);
				if (CoOrdsRelativeSingle[1] == CoOrdsRelativeSingle[2]
						&& CoOrdsRelativeSingle[2] == 0
						|| CoOrdsRelativeSingle[3] == CoOrdsRelativeSingle[4]
						&& CoOrdsRelativeSingle[4] == 0)
					continue;

				try {
					ref = this.ref.getSequenceUpperCase(Chr,
							CoOrdsRelativeSingle[1] + start,
							CoOrdsRelativeSingle[2] + start);
					byte[] local_readBases1 = getBasesinRange(rec,
							CoOrdsRelativeSingle[3], CoOrdsRelativeSingle[4]);
					byte[] local_Quals1 = getQualsinRange(rec,
							CoOrdsRelativeSingle[3], CoOrdsRelativeSingle[4]);
					// The two ranges must line up base for base; a block whose lengths differ is
					// skipped.
					if (ref.length != local_readBases1.length) {
						System.out
								.println(" should  not happen, indices mismatch");
						continue;
					}
					for (int j = 0; j < ref.length; j++) {
						int indexreadpos = CoOrdsRelativeSingle[3] + j;
						int indexreadposrev = rec.getReadLength()
								- (CoOrdsRelativeSingle[3] + j);

						// The map key is the read start plus the block's reference start plus j,
						// then plus one.
						int rawindexrefpos = CoOrdsRelativeSingle[3]
								+ rawBlocks.get(CoOrdsRelativeSingle[0])
										.getReferenceStart() + j;
						rawindexrefpos++;
						if (ref[j] != local_readBases1[j]) {
							if (local_Quals1[j] > baseThreshold)
								if (variants.containsKey(rawindexrefpos)) {
									Var Multi = variants
											.get(rawindexrefpos);
									Multi = Multi.addBase(
											local_readBases1[j],
											alignedToNegativeStrand,
											local_Quals1[j], indexreadpos,
											indexreadposrev);
								} else {
									Var alt = new Var(ref[j],
											getHomopolymer(j, ref),
											filterMultiAllele);
									Var addedRef = alt.addBase(
											local_readBases1[j],
											alignedToNegativeStrand,
											local_Quals1[j], indexreadpos,
											indexreadposrev);
									variants.put(rawindexrefpos, addedRef);
								}

						}// check for mismatch
						else if (local_Quals1[j] > baseThreshold) {
							refs[j + CoOrdsRelativeSingle[1]]++;
							if (variants.containsKey(rawindexrefpos)) {
								Var Multi = variants.get(rawindexrefpos);
								Multi = Multi.addRefBase(local_readBases1[j],
										alignedToNegativeStrand,
										local_Quals1[j]);
							} else {
								Var alt = new Var(ref[j],
										getHomopolymer(j, ref),
										filterMultiAllele);
								Var addedRef = alt.addRefBase(
										local_readBases1[j],
										alignedToNegativeStrand,
										local_Quals1[j]);
								variants.put(rawindexrefpos, addedRef);
							}

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same per-base logic as AddBlocks, but entries from DetermineBlockPositionsGaps come in cigar
	 * order. Gap entries (-1) and insertion entries (-2) add their reference and read lengths to
	 * running offsets used by later blocks; soft-clip entries (-3) are ignored.
	 */
	private void AddBlocksAndGaps(SAMRecord rec,
			boolean alignedToNegativeStrand, int[] CoOrdsRelativeBlock) {
		if (Chr.equalsIgnoreCase("chr1") && rec.getAlignmentStart() <= 2441358
				&& rec.getAlignmentEnd() > 2441358) {
			System.out.println("debug");
		}
		List<AlignmentBlock> rawBlocks = rec
				.getAlignmentBlocks();
		if (rawBlocks == null || rawBlocks.isEmpty()) {
			System.out.println("empty blocks " + rec.getCigarString());
			return;
		}
		List<int[]> CoOrdsRelativeBlockStart = DetermineBlockPositionsGaps(rawBlocks,
				CoOrdsRelativeBlock, rec.getCigar().getCigarElements());
		if (CoOrdsRelativeBlockStart == null || CoOrdsRelativeBlockStart.isEmpty())
			return;
		int overlapOnRead = 0;
		int overlapOnRef = 0;
		for (int[] CoOrdsRelativeSingle : CoOrdsRelativeBlockStart) {
			if (CoOrdsRelativeSingle != null && CoOrdsRelativeSingle.length >= 3) {
				byte[] ref;
				if (CoOrdsRelativeSingle[0] < 0) {
					// gap entries shift the following blocks, soft clips do not
					if (CoOrdsRelativeSingle[0] != -3) {
						overlapOnRead += CoOrdsRelativeSingle[2];
						overlapOnRef += CoOrdsRelativeSingle[1];
					} else
						continue;
				} else {
					if (CoOrdsRelativeSingle[2] < CoOrdsRelativeSingle[1]
							|| CoOrdsRelativeSingle[4] < CoOrdsRelativeSingle[3])
						continue;
					else if (CoOrdsRelativeSingle[2] - CoOrdsRelativeSingle[1] != CoOrdsRelativeSingle[4]
							- CoOrdsRelativeSingle[3]) {
						if (CoOrdsRelativeSingle[2] - CoOrdsRelativeSingle[1] == CoOrdsRelativeSingle[4])
							CoOrdsRelativeSingle[4] += CoOrdsRelativeSingle[3];
					}
					if (CoOrdsRelativeSingle[1] == CoOrdsRelativeSingle[2])
						CoOrdsRelativeSingle[1] = Math.max(
								CoOrdsRelativeSingle[1] - 1, 0);

					try {
						ref = this.ref.getSequenceUpperCase(Chr,
								CoOrdsRelativeSingle[1] + start + overlapOnRef,
								CoOrdsRelativeSingle[2] + start + overlapOnRef);
						byte[] local_readBases1 = getBasesinRange(rec,
								CoOrdsRelativeSingle[3] + overlapOnRead,
								CoOrdsRelativeSingle[4] + overlapOnRead);
						// The quality range ends one position past the base range.
						byte[] local_Quals1 = getQualsinRange(rec,
								CoOrdsRelativeSingle[3] + overlapOnRead,
								CoOrdsRelativeSingle[4] + overlapOnRead
										+ 1);
						if (ref.length != local_readBases1.length) {
							System.out
									.println(" should  not happen, indices mismatch");
							continue;
						}
						for (int j = 0; j < ref.length; j++) {
							int indexreadpos = CoOrdsRelativeSingle[3] + j;
							int indexreadposrev = rec.getReadLength()
									- (CoOrdsRelativeSingle[3] + j);

							int rawindexrefpos = CoOrdsRelativeSingle[3]
									+ rawBlocks.get(CoOrdsRelativeSingle[0])
											.getReferenceStart() + j;
							rawindexrefpos++;
							if (ref[j] != local_readBases1[j]) {
								if (local_Quals1[j] > baseThreshold)
		                			if(variants.containsKey(rawindexrefpos)) {
			                			Var Multi=variants.get(rawindexrefpos);
				                			 Multi = Multi.addBase(
													local_readBases1[j],
													alignedToNegativeStrand,
													local_Quals1[j],indexreadpos,indexreadposrev);
			                		
		                			}
		                			else {
		                				Var alt = new Var(ref[j],
		    									getHomopolymer(j, ref),filterMultiAllele);
		    								Var addedRef = alt.addBase(
		    										local_readBases1[j],
		    										alignedToNegativeStrand,
		    										local_Quals1[j],indexreadpos,indexreadposrev);
		    								variants.put(rawindexrefpos,
		    										addedRef);
		                			}

							}//check for mismatch
							else if (local_Quals1[j] > baseThreshold) {
								refs[j + CoOrdsRelativeSingle[1]]++;
								if( variants.containsKey(rawindexrefpos)) {
									Var Multi=variants.get(rawindexrefpos);
								Multi =Multi.addRefBase(local_readBases1[j],alignedToNegativeStrand,local_Quals1[j]);
                			}
								else {
									Var alt = new Var(ref[j],getHomopolymer(j,ref),filterMultiAllele);
									Var addedRef =alt.addRefBase(local_readBases1[j],alignedToNegativeStrand,local_Quals1[j]);
									variants.put(rawindexrefpos,addedRef);
								}

							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Walks the cigar and pairs each M element with the next alignment block, counting M elements
	 * only. Each block is clipped to the window's reference range ro[0..1] and read range
	 * ro[2..3], and becomes {blockIndex, refFrom, refTo, readFrom, readTo}. Every other element
	 * becomes {code, refLen, readLen}, so a leading 5S gives {-3, 0, 5}.
	 */
	private List<int[]> DetermineBlockPositionsGaps(
			List<AlignmentBlock> _rawBlocks, int[] ro, List<CigarElement> list) {
		List<int[]> blockStartsPlus = new ArrayList<int[]>();
		int aligned = 0;
		for (int c = 0; c < list.size(); c++) {
			CigarOperator operator = list.get(c).getOperator();
			if (operator.equals(CigarOperator.M)) {

				AlignmentBlock r = _rawBlocks.get(aligned);
				int RefStart = r.getReferenceStart(), RefEnd = r
						.getReferenceStart() + r.getLength() - 1;
				if (RefEnd < start + ro[0]) {
					aligned++;
					continue;
				}
				else if (RefStart > start + ro[1]) {
					aligned++;
					continue;
				} else {
					int blockStart = Math.max(RefStart - this.start, 0);
					if (blockStart <= ro[0] && blockStart > 0) {
						blockStart = ro[0];

					}
					int blockEnd = RefEnd - this.start;
					if (blockEnd > ro[1])
						blockEnd = ro[1];

					int ReadStart = r.getReadStart() - 1;
					int ReadEnd = ReadStart + r.getLength() - 1;
					if (ReadStart > ro[3] || ReadEnd < ro[2]) {
						aligned++;
						continue;
					}
					if (ReadEnd > ro[3])
						ReadEnd = ro[3];
					if (ReadStart < ro[2])
						ReadStart = ro[2];
					blockStartsPlus.add(new int[] { aligned, blockStart,
							blockEnd, ReadStart, ReadEnd });
					aligned++;
				}
			} else {
				// gap entry: -1 for gaps, -2 for insertions, -3 for soft clips
				int refAdd = 0,readAdd=0;
				if (operator.consumesReferenceBases()) {
					refAdd += list.get(c).getLength();
				}
				if(operator.consumesReadBases()) {
					readAdd+=list.get(c).getLength();
				}
				int[] addIntroner = new int[] { -1, refAdd,readAdd };
				if (operator.equals(CigarOperator.S))
					addIntroner[0] = -3;
				else if(operator.equals(CigarOperator.I) )
					addIntroner[0] = -2;
				blockStartsPlus.add(addIntroner);
			}
		}
		return blockStartsPlus;

	}
	/**
	 * Copies read bases from relativeStart+1 through relativeEnd, with the end clamped to the last
	 * base. For example, (3, 7) returns bases 4..7. When start equals end, the start moves back
	 * one so one base is returned. A start past the end throws NegativeArraySizeException, which
	 * the callers catch.
	 */
	private byte[] getBasesinRange(SAMRecord rec, int relativeStart,
			 int relativeEnd) {
		byte[] local_readBases =rec.getReadBases();
		 int blockReadStart = Math.max(relativeStart, 0);
		 int blockEnd = Math.min(relativeEnd, local_readBases.length-1);
		 if(blockReadStart==blockEnd)
			 blockReadStart=Math.max(relativeStart-1, 0);
		byte[] ret = new byte[blockEnd - blockReadStart];
		System.arraycopy(local_readBases, blockReadStart + 1, ret, 0,
				ret.length);
		return ret;
	}

	/**
	 * Same range rule as getBasesinRange, applied to the base qualities.
	 */
	private byte[] getQualsinRange(SAMRecord rec, int relativeStart,
			 int relativeEnd) {
		byte[] local_readQuals = rec.getBaseQualities();
		 int blockReadStart = Math.max(relativeStart, 0);
		 int blockEnd = Math.min(relativeEnd, local_readQuals.length-1);
		 if(blockReadStart==blockEnd)
			 blockReadStart=Math.max(relativeStart-1, 0);
		byte[] ret = new byte[blockEnd - blockReadStart];
		
		System.arraycopy(local_readQuals, blockReadStart + 1, ret, 0,
				ret.length);
		return ret;
	}

	/**
	 * One-entry-per-block form of DetermineBlockPositionsGaps: every alignment block that overlaps
	 * ro is clipped and recorded as {blockIndex, refFrom, refTo, readFrom, readTo}, and
	 * non-overlapping blocks are skipped.
	 */
	private List<int[]> DetermineBlockPositions(List<AlignmentBlock> _rawBlocks,
			int[] ro) {
		List<int[]> blockStartsPlus = new ArrayList<int[]>();
		int aligned = 0;
		for (int c = 0; c < _rawBlocks.size(); c++) {
			AlignmentBlock r = _rawBlocks.get(c);
			int RefStart = r.getReferenceStart(), RefEnd = r
					.getReferenceStart() + r.getLength() - 1;
			if (RefEnd < start + ro[0]) {
				aligned++;
				continue;
			} else if (RefStart > start + ro[1]) {
				aligned++;
				continue;
			} else {
				int blockStart = Math.max(RefStart - this.start, 0);
				if (blockStart <= ro[0] && blockStart > 0) {
					blockStart = ro[0];

				}
				int blockEnd = RefEnd - this.start;
				if (blockEnd > ro[1])
					blockEnd = ro[1];

				int ReadStart = r.getReadStart() - 1;
				int ReadEnd = ReadStart + r.getLength() - 1;
				if (ReadStart > ro[3] || ReadEnd < ro[2]) {
					aligned++;
					continue;
				}
				if (ReadEnd > ro[3])
					ReadEnd = ro[3];
				if (ReadStart < ro[2])
					ReadStart = ro[2];
				blockStartsPlus.add(new int[] { aligned, blockStart, blockEnd,
						ReadStart, ReadEnd });
				aligned++;
			}
		}
		return blockStartsPlus;

	}

	/**
	 * Returns {refFrom, refTo, readFrom, readTo} for a read overlapping the window, or null when
	 * it does not. Example: window 101..201 and a read aligned 90..139 give readFrom 11, refFrom
	 * 0, refTo 38 and readTo 49.
	 */
	private int[] DetermineBlockPositions(SAMRecord rec) {
		List<AlignmentBlock> _rawBlocks = rec.getAlignmentBlocks();
		int RefStart = rec.getAlignmentStart();
		int RefEnd = rec.getAlignmentEnd();
		if (RefEnd >= start && RefStart <= stop) {

			int blockStart = 0, blockEnd = 0, ReadStart = 0, ReadEnd = 0;
			if (RefStart < start) {
				ReadStart = start - RefStart;
				ReadStart = Math.max(ReadStart, 0);
			} else if (RefStart > start) {
				blockStart = RefStart - start;
				blockStart = Math.max(blockStart, 0);

			}
			if (RefEnd < stop) {
				blockEnd = RefEnd - start;
			} else if (RefEnd > stop) {

				blockEnd = stop - start;
			} else
				blockEnd = stop - start;
			if (RefEnd < stop) {
				ReadEnd = RefEnd - RefStart;
			} else if (RefEnd > stop) {
				ReadEnd = stop - RefStart;
			} else
				ReadEnd = RefEnd - RefStart;

			return new int[] { blockStart, blockEnd, ReadStart, ReadEnd };
		} else
			return null;
	}



	/**
	 * Like DetermineBlockPositions(SAMRecord), but also adjusts for non-M ends. A leading non-M,
	 * non-S element's reference length shifts refFrom and its read length shifts readFrom. A
	 * trailing element other than M or S pulls refTo back when the read ends inside the window, or
	 * readTo back when it ends past stop.
	 */
	private int[] DetermineBlockGapPositions(SAMRecord rec) {
		int RefStart = rec.getAlignmentStart();
		int RefEnd = rec.getAlignmentEnd();
		if (RefEnd >= start && RefStart <= stop) {

			int blockStart = 0, blockEnd = 0, ReadStart = 0, ReadEnd = 0;
			List<CigarElement> elements = rec.getCigar().getCigarElements();
			CigarElement element1 = elements.get(0);
			if (element1.getOperator() == CigarOperator.M) {

				if (RefStart < start) {
					ReadStart = start - RefStart;
				} else if (RefStart > start) {
					blockStart = RefStart - start;
				}

			}
			else {
				int overlap=0,refoverlap=0;
				if (element1.getOperator().consumesReferenceBases() && element1.getOperator()!=CigarOperator.S) {
					overlap+=element1.getLength();
				}
				if(element1.getOperator().consumesReadBases()&& element1.getOperator()!=CigarOperator.S) {
					refoverlap+=element1.getLength();
				}
				if (RefStart < start) {
					ReadStart = start - RefStart+refoverlap;
				} else if (RefStart > start) {
					blockStart = RefStart - start+overlap;
				}
			}
			CigarElement element = elements.get(elements.size() - 1);
			if (RefEnd < stop) {
				blockEnd = RefEnd - start;
			} else if (RefEnd > stop) {

				blockEnd = stop - start;
			} else
				blockEnd = stop - start;
			if (RefEnd < stop) {
				ReadEnd = RefEnd - RefStart;
			} else if (RefEnd > stop) {
				ReadEnd = stop - RefStart;
			} else
				ReadEnd = RefEnd - RefStart;

			if(element.getOperator() == CigarOperator.M || element.getOperator()==CigarOperator.S);
			else {
				int overlap=0,refoverlap=0;
				if (element.getOperator().consumesReferenceBases() ) {
					overlap+=element.getLength();
				}
				if(element.getOperator().consumesReadBases() ) {
					refoverlap+=element.getLength();
				}
				if (RefEnd < stop) {
					blockEnd = RefEnd - start-overlap;
				} else if (RefEnd > stop) {
					ReadEnd = stop - RefStart-refoverlap;
				} 
			}
			return new int[] { blockStart, blockEnd, ReadStart, ReadEnd };
		} else
			return null;
	}

	/**
	 * Adds one read using its alignment blocks. Reads whose cigar type is -1 are ignored. Single-M
	 * reads that throw are dropped with a message, while exceptions from other reads propagate.
	 */
	public Location addRecordBlockwise(SAMRecord rec, int ThreadCount) {
		int local_start = rec.getAlignmentStart();
		int local_end = rec.getAlignmentEnd();
		if (Chr.equalsIgnoreCase("chr7") && rec.getAlignmentStart() < 148106475
				&& rec.getAlignmentEnd() > 148106475) {
			System.out.println("here");
		}
		boolean alignedToNegativeStrand = rec.getReadNegativeStrandFlag();
		int leftshiftRef = 0, leftshiftRead = 0;
		if (local_start < this.start) {
			leftshiftRead = this.start - local_start;
			leftshiftRef = this.start - local_start;
		} else if (local_start > this.start) {
			leftshiftRead = local_start - this.start;
			leftshiftRef = local_start - this.start;
		}
		byte[] local_Quals = rec.getBaseQualities();
		List<AlignmentBlock> blocks = rec
				.getAlignmentBlocks();
		byte[] local_readBases = rec.getReadBases();
		int readType = getReadType(rec.getCigar(), blocks.size());
		if (readType == -1)
			return this;
		switch (readType) {
		case 0:
			try {
				AddMultiBlock(rec, alignedToNegativeStrand, local_readBases,
						local_Quals, readType);
			} catch (Exception e) {
				System.out.println("Error in adding single block");
				return this;
			}
			break;

		default:
			AddMultiBlock(rec, alignedToNegativeStrand, local_readBases,
					local_Quals, readType);
			break;

		}
		blocks = null;
		local_readBases = null;
		local_Quals = null;

		return this;
	}

	/**
	 * Each alignment block is trimmed to the window: a block that starts before start loses the
	 * leading difference from both its read start and its length. Blocks outside the window are
	 * excluded, and lengths are capped at stop. Reads with any non-M element (type 100 or more)
	 * first go through AddAndConsume for deletions and insertions, and then the blocks are
	 * processed in parallel.
	 */
	private void AddMultiBlock(final SAMRecord rec,
			final boolean alignedToNegativeStrand, final byte[] local_readBases,
			final byte[] local_Quals, final int readType) {
		final List<AlignmentBlock> blocks = rec.getAlignmentBlocks();
		if (Chr.equalsIgnoreCase("chr7") && rec.getAlignmentStart() < 148106475
				&& rec.getAlignmentEnd() > 148106475) {
			System.out.println("here");
		}
		if (blocks != null && !blocks.isEmpty()) {
			int minstart = rec.getAlignmentStart();
			int maxend = rec.getAlignmentEnd();
			DetermineBlockGapPositions(rec);
			
			
			final Consumer<AlignmentBlock> action = (x) -> {
				int alignmentIndex = 1, length = x.getLength(), readStart = x.getReadStart() - 1, refstart = x
						.getReferenceStart();
				boolean check = false;
				if (refstart >= this.start) {
					alignmentIndex = Math.max(refstart - this.start, 0);
				} else if(refstart + length >= this.start && refstart<this.stop){
					int diff = this.start - refstart;
					readStart += diff;
					length -= diff;
					refstart += diff;
					alignmentIndex = Math.max(refstart - this.start, 0);
				}else
					//we should exclude this
					check = true;
				if (refstart + length > this.stop) {
					length = this.stop - refstart;
				}

				// startlocus is the window position one before the block's first covered base;
				// positions are keyed as indexrefpos + 1.
				final int startlocus = this.start + alignmentIndex - 1;
				final int endlocus = refstart + length;

				if (length > 0 && !check) {
					if (endlocus > startlocus) {
						try {
							
							byte[] ref = this.ref.getSequenceUpperCase(Chr,
									startlocus, endlocus - 1);
							  final int indexreadpos = readStart;
							IntStream ref_match = IntStream.range(0,
									ref.length);
							ref_match.forEachOrdered((k) -> {
								int indexrefpos = startlocus + k;
								int indexreadpos1 = indexreadpos+k;
								if (indexreadpos1 < local_readBases.length) {
									// The two read positions passed to Var are the 1-based index
									// from the read start and the distance to the read end. For a
									// 100-base read at index 9, they are 10 and 91.
									int indexreadposrev = indexreadpos1+1;
									int indexreadpos2 = local_readBases.length-indexreadpos1;

									if (ref[k] != local_readBases[indexreadpos1]) {
										if (local_Quals[indexreadpos1] > baseThreshold)
				                			if(variants.containsKey(indexrefpos+1)) {
					                			Var Multi=variants.get(indexrefpos+1);
						                			 Multi = Multi.addBase(
						                					local_readBases[indexreadpos1],
																alignedToNegativeStrand,
																local_Quals[indexreadpos1],indexreadposrev,indexreadpos2);
					                		
				                			}
				                			else {
				                				Var alt = new Var(ref[k],
				                						getHomopolymer(k,ref),filterMultiAllele);
				                				Var addedRef =alt.addBase(local_readBases[indexreadpos1],alignedToNegativeStrand,local_Quals[indexreadpos1],indexreadposrev,indexreadpos2);
				                			variants.put(indexrefpos+1,addedRef);
				                			}

									} else if (local_Quals[indexreadpos1] > baseThreshold) {
										if(variants.containsKey(indexrefpos+1)) {
			                			Var Multi=variants.get(indexrefpos+1);
			                			 Multi =Multi.addRefBase(local_readBases[indexreadpos1],alignedToNegativeStrand,local_Quals[indexreadpos1]);
			                			 refs[indexrefpos+1-this.start]++;
			                		}
			                		else {
			                			Var alt = new Var(ref[k],getHomopolymer(k,ref),filterMultiAllele);
			                			Var addedRef = alt.addRefBase(local_readBases[indexreadpos1],alignedToNegativeStrand,local_Quals[indexreadpos1]);
			                			variants.put(indexrefpos+1,addedRef);
			                			refs[indexrefpos+1-this.start]++;
			                		}

									}
								} else
									System.out.println("outside read  "+ local_readBases.length + " bases and "
											+ ref.length + " ref "
											+ k + " refIndex "
											+ (indexreadpos + k) + " indexreadpos "
											+ indexreadpos1);
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else
						System.out.println("start Locus " + startlocus
								+ "endlocus " + endlocus);
				}
			};
			if (readType < 100) {
				blocks.stream().parallel().forEach(action);
			} else {
				try {
					AddAndConsume(rec, alignedToNegativeStrand,
							local_readBases, local_Quals, minstart, maxend);
				} catch (IOException e) {
					e.printStackTrace();
				}
				blocks.stream().parallel().forEach(action);
			}

		} else
			System.out.println("empty blocks " + rec.getCigarString());

		return;
	}

	private void AddAndConsume(SAMRecord rec, boolean alignedToNegativeStrand,
			byte[] local_readBases, byte[] local_Quals, int minstart, int maxend)
			throws IOException {
		int overallLength = rec.getReadLength();

		int currstart = 1;
		byte[] ref = this.ref.getSequenceUpperCase(Chr, start - 1, stop);
		List<CigarElement> elements = rec.getCigar().getCigarElements();
		int possage = 0, pos = 0;
		int consumed = 0, readconsumed = 0;
		int refstart1 = rec.getReferencePositionAtReadPosition(currstart);

		// walk the cigar up to the first read base inside the window
		while (currstart < overallLength
				&& (refstart1 < start && refstart1 >= 0)
				&& pos <= elements.size() - 1) {
			CigarElement c = elements.get(pos);
			if (c.getOperator().consumesReferenceBases()) {
				currstart++;
				consumed++;
				possage++;
				if (possage >= c.getLength()) {
					pos++;
					possage = 0;
				}
				if (c.getOperator().consumesReadBases())
					readconsumed++;
				refstart1 = rec.getReferencePositionAtReadPosition(currstart);

			} else {
				if (!c.getOperator().consumesReadBases()) {
					pos++;
					continue;
				}
				if (c.getOperator().consumesReadBases()) {
					readconsumed += c.getLength();
				}
				currstart += c.getLength();
				refstart1 = rec.getReferencePositionAtReadPosition(currstart);
				if (refstart1 > start) {
					currstart -= c.getLength();
					readconsumed -= c.getLength();
					possage = 0;
					break;
				} else {
					consumed++;
					pos++;
					possage = 0;
				}
			}

		}
		DetermineBlockGapPositions(rec);
		int refstart = rec.getReferencePositionAtReadPosition(currstart);
		int lastmRef = overallLength;
		while (lastmRef > 0
				&& rec.getReferencePositionAtReadPosition(lastmRef) >= 0
				&& refstart >= stop)
			lastmRef--;
		refstart -= consumed;
		if (pos > elements.size() - 1)
			return;
		for (int i = pos; i < elements.size(); i++) {
			System.out.println(elements.get(i).toString());
			CigarElement e = elements.get(i);
			if (elements.get(i).getOperator().consumesReferenceBases()) {
				if (elements.get(i).getOperator() == CigarOperator.D) {
					if (refstart + e.getLength() > this.stop) {
						continue;
					}
					// The offset range is inclusive. For example, start 101, refstart 150 and a
					// 3-base D increment dels[49..52], capped at the last slot.
					int indStart = Math.max(refstart - start, 0);
					int indEnd = Math.min(Math.max(refstart + e.getLength()
							- start, 0), dels.length - 1);
					if (i == pos)
						indEnd = Math.min(Math.max(refstart
								+ Math.max(e.getLength() - possage, 0)
								- start, 0), dels.length - 1);
					IntStream dels = IntStream.range(indStart, indEnd + 1);
					dels.forEach((k) -> this.dels[k] += 1);
				} else {

					int indStart = Math.max(refstart - start, 0);
					int indEnd = Math.min(Math.max(refstart + e.getLength()
							- start, 0), dels.length - 1);
					if (i == pos + 1)
						indEnd = Math.min(Math.max(refstart
								+ Math.max(e.getLength() - possage, 0)
								- start, 0), dels.length - 1);
				}

				// Remembers the quality of the current read base at its window offset, for use as
				// the reference quality of a later insertion.
				int indexRefinRead = Math.max(rec.getReferencePositionAtReadPosition(currstart) - start,
						0);
				if (indexRefinRead < refInd.length
						&& currstart < local_Quals.length)
				{
					refInd[indexRefinRead] = local_Quals[currstart];}
				refstart += elements.get(i).getLength();
				// For the first element, the part already walked (possage) and one extra position
				// are taken back before the element's read length is added.
				currstart = (i == pos ? currstart - 1 - possage : currstart) + (e.getOperator().consumesReadBases() ? e.getLength() : 0);
			} else if (elements.get(i).getOperator().consumesReadBases()) {
				if (elements.get(i).getOperator() == CigarOperator.I) {
					StringBuffer insBases = new StringBuffer();
					// Inserted bases are read from the current read position, stopping at the end
					// of the read.
					IntStream.range(currstart,Math.min(( currstart + elements.get(i).getLength()),local_readBases.length)).map(k->local_readBases[k]).forEach(k->insBases.append((char)k));
					
					String ins=insBases.toString();
					

					int indexRefinRead = Math.max(rec.getReferencePositionAtReadPosition(currstart) - start,
							0);
					// A default quality of 60 is used when the read position lies past the quality
					// array.
					byte indexRefinQual = 60;
					if (currstart < local_Quals.length)
						indexRefinQual = local_Quals[currstart];

					if (indexRefinRead < ref.length && ins != null
							&& !ins.isEmpty()) {
						Var insMulti = new Var(ref[indexRefinRead],getHomopolymer(indexRefinRead,ref),1,filterMultiAllele);
						if (this.insertions.containsKey(refstart - 1))
							insMulti = this.insertions.get(refstart - 1);
						insMulti.addIns(ins, indexRefinQual);
						if(indexRefinRead<refInd.length) {
							insMulti.setInsRefQuality(refInd[indexRefinRead]);
							refs[indexRefinRead]++;
						}
						else insMulti.setInsRefQuality((byte)0);
						this.insertions.put(refstart - 1, insMulti);
						this.hasIns = true;
					}
				}

				currstart += elements.get(i).getLength();
				if (currstart >= rec.getReadLength())
					return;
			}
		}
	}

	/**
	 * Variant of AddAndConsume that fetches the reference from start to stop and also increments
	 * refs across the covered offsets of each non-D reference-consuming element.
	 */
	private void AddAndConsume1(SAMRecord rec, boolean alignedToNegativeStrand,
			byte[] local_readBases, byte[] local_Quals, int minstart, int maxend)
			throws IOException {
		if(Chr.equalsIgnoreCase("chr7") && rec.getAlignmentStart()<148106475&&  rec.getAlignmentEnd()>148106475) {
			System.out.println("here");
		}
		int overallLength = rec.getReadLength();

		int currstart = 1;
		byte[] ref = this.ref.getSequenceUpperCase(Chr, start, stop);
		List<CigarElement> elements = rec.getCigar().getCigarElements();
		int possage = 0, pos = 0;
		int consumed = 0, readconsumed = 0;
		DetermineBlockGapPositions(rec);
		int refstart1 = rec.getReferencePositionAtReadPosition(currstart);

		while (currstart < overallLength && (refstart1 < start && refstart1 >= 0)
				&& pos <= elements.size() - 1) {
			CigarElement c = elements.get(pos);
			if (c.getOperator().consumesReferenceBases()) {
				currstart++;
				consumed++;
				possage++;
				if(possage>=c.getLength()) {
					pos++;
					possage=0;
				}
				if(c.getOperator().consumesReadBases())
					readconsumed++;
				refstart1 = rec.getReferencePositionAtReadPosition(currstart);

			} else {
				if (!c.getOperator().consumesReadBases()) {
					pos++;
					continue;
				}
				if(c.getOperator().consumesReadBases()) {
					readconsumed+=c.getLength();
				}
				currstart += c.getLength();
				refstart1 = rec.getReferencePositionAtReadPosition(currstart);
				if(refstart1>start) {
					currstart -= c.getLength();
					readconsumed-=c.getLength();
					possage=0;
					break;
				}else {
					consumed++;
					pos++;
					possage=0;
				}
			}

		}
		int refstart = rec.getReferencePositionAtReadPosition(currstart);
		int lastmRef = overallLength;
		while (lastmRef > 0
				&& rec.getReferencePositionAtReadPosition(lastmRef) >= 0
				&& refstart >= stop)
			lastmRef--;
		refstart -= consumed;
		if(pos > elements.size() - 1)
			return;
		for (int i = pos; i < elements.size(); i++) {
			System.out.println(elements.get(i).toString());
			CigarElement e = elements.get(i);
			if (elements.get(i).getOperator().consumesReferenceBases()) {
				if (elements.get(i).getOperator() == CigarOperator.D) {
					if (refstart + e.getLength() > this.stop) {
						continue;
					}
					int indStart = Math.max(refstart - start, 0);
					int indEnd = Math.min(Math.max(refstart + e.getLength()
							- start, 0), dels.length - 1);
					if (i == pos)
						indEnd = Math.min(Math.max(refstart
								+ Math.max(e.getLength() - possage, 0)
								- start, 0), dels.length - 1);
					  IntStream dels = IntStream.range(indStart,
					  indEnd + 1);
					  dels.forEach((k) ->
					  this.dels[k] += 1);

				} else {

					 int indStart = Math.max(refstart - start,
					 0);
					 int indEnd = Math.min(Math.max(refstart
					 + e.getLength() - start, 0), dels.length - 1);
					 if (i == pos+1)
					 indEnd = Math.min(Math.max(refstart
					 + Math.max(e.getLength() - possage, 0) - start, 0),
					 dels.length - 1);
							IntStream localrefs = IntStream.range(indStart,
									indEnd);
							localrefs.parallel().forEach((k) -> this.refs[k] += 1);
				}

				int indexRefinRead = Math.max(rec.getReferencePositionAtReadPosition(currstart) - start, 0);
				if (indexRefinRead < refInd.length && currstart < local_Quals.length) {
					refInd[indexRefinRead] = local_Quals[currstart];
				}
				refstart += elements.get(i).getLength();
			} else if (elements.get(i).getOperator().consumesReadBases()) {
				if (elements.get(i).getOperator() == CigarOperator.I) {
					StringBuffer insBases = new StringBuffer();
					IntStream.range(currstart,Math.min(( currstart + elements.get(i).getLength()),local_readBases.length)).map(k->local_readBases[k]).forEach(k->insBases.append((char)k));

					String ins=insBases.toString();

					int indexRefinRead = Math.max(rec.getReferencePositionAtReadPosition(currstart) - start, 0);
					byte indexRefinQual = 60;
					if (currstart < local_Quals.length)
						indexRefinQual = local_Quals[currstart];

					if (indexRefinRead < ref.length && ins != null
							&& !ins.isEmpty()) {
						Var insMulti = new Var(ref[indexRefinRead],getHomopolymer(indexRefinRead,ref),1,filterMultiAllele);
						if (this.insertions.containsKey(refstart - 1))
							insMulti = this.insertions.get(refstart - 1);
						insMulti.addIns(ins, indexRefinQual);
						if(indexRefinRead<refInd.length) {
							insMulti.setInsRefQuality(refInd[indexRefinRead]);
							refs[indexRefinRead]++;
						}
						else insMulti.setInsRefQuality((byte)0);
						this.insertions.put(refstart - 1, insMulti);
						this.hasIns = true;
					}
				}

				currstart += elements.get(i).getLength();
				if (currstart >= rec.getReadLength())
					return;
			}
		}
	}

	/**
	 * Counts one deletion over window offsets from max(start - i, 0) up to min(stop - i,
	 * dels.length). It does so only when stop - i lies strictly between 0 and the array length,
	 * and does nothing for a deletion outside the window.
	 */
	private void addDel(int i, int j) {
		if (i > this.stop || i + j < this.start)
			return;
		else {
			if (i + j > this.stop) {
				int overhang = this.stop - i;

			}
			int indstart = Math.max(start - i, 0);
			int indend = Math.min(stop - i, dels.length);
			if (stop - i < dels.length && stop - i > 0) {
				IntStream dels = IntStream.range(indstart, indend);
				dels.parallel().forEach((k) -> this.dels[k] += 1);
			}

		}
	}

	/**
	 * Counts the run of identical bases through center in both directions; the center is counted
	 * by both loops. Example: in AAAC with center 1, each loop counts 2, giving 4, and a lone base
	 * gives 2.
	 */
	private int getHomopolymer(int center,byte[] ref) {
		int len=0,i=center;
		while (i >= 0) {
			if (ref[i] == ref[center]) {
				len++;
				i--;
			} else
				break;
		}
		i = center;
		while (i < ref.length) {
			if (ref[i] == ref[center]) {
				len++;
				i++;
			} else
				break;
		}
		return len;
	}

	private int getReadType(Cigar cigar, int size) {
		if(cigar.getCigarElements().size()>1 && size<1 )
			return -1;
		if (!checkForElement(cigar.getCigarElements(), CigarOperator.M))
			return -1;
		if (cigar.getCigarElements().size() == 1
				&& checkForElement(cigar.getCigarElements(), CigarOperator.M))
			return 0;
		int i = 100;
		if (checkForElement(cigar.getCigarElements(), CigarOperator.D))
			i = 200;
		else if ((checkForElement(cigar.getCigarElements(), CigarOperator.I)))
			i = 300;



		return i;
	}

	private boolean checkForElement(List<CigarElement> cigar,
			CigarOperator type) {
		Predicate<CigarElement> ops = (x) -> x.getOperator() == type;
		return cigar.stream().anyMatch(ops);
	}

	/**
	 * Main entry point for adding a read; it delegates to the block-wise path.
	 */
	public Location addRecord(SAMRecord rec, int ThreadCount) {
		return addRecordBlockwise(rec, ThreadCount);
	}
	/**
	 * Builds a VCF 4.1 header for one sample. The GenomeBuild line is written unless
	 * buildInformation is null or its trimmed text equals QCMetricKeys.EMPTY_STRING, while the
	 * reference line is always written. The column line ends with the sample name.
	 */
	public static String getHeaderSingleSample(String sampleName,
			String buildInformation, String generatedBy) {
		StringBuffer str = new StringBuffer();

		str.append("##fileformat=VCFv4.1");
		str.append("\n");
		if (buildInformation != null
				&& !buildInformation.trim().equals(
						QCMetricKeys.EMPTY_STRING)) {
			str.append("##GenomeBuild=" + buildInformation);
			str.append("\n");
		}

		str.append("##GeneratedBy=" + generatedBy);
		str.append("\n");
		str.append("##reference=" + buildInformation);
		str.append("\n");
		str.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		str.append("\n");
		str.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		str.append("\n");
		str.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		str.append("\n");
		str.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		str.append("\n");
		str.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		str.append("\n");
		str.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		str.append("\n");
		str.append("##FORMAT=<ID=PL,Number=1,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		str.append("\n");
		str.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		str.append("\n");
		str.append("#CHROM");
		str.append("\t");
		str.append("POS");
		str.append("\t");
		str.append("ID");
		str.append("\t");
		str.append("REF");
		str.append("\t");
		str.append("ALT");
		str.append("\t");
		str.append("QUAL");
		str.append("\t");
		str.append("FILTER");
		str.append("\t");
		str.append("INFO");
		str.append("\t");
		str.append("FORMAT");
		str.append("\t");
		str.append(sampleName);
		str.append("\n");
		return str.toString();
	}

}
