/*
 * Comparators that sort genomic records by chromosome, then start, then stop: one for Location
 * objects, one for tab-separated text lines, and one for VCF lines that puts header lines first
 * and breaks ties on quality.
 */
package com.telvizo.suresquall.utils;

import com.telvizo.math.Utils;
import com.telvizo.suresquall.interfaces.Location;

import java.util.Comparator;

public class UtilFunctions {

	public static Comparator<? super Location> locationComparator = (a, b) -> {
		int compare = Integer.compare(a.getChr(), b.getChr());
		if (compare == 0) {
			compare = Integer.compare(a.getStart(), b.getStart());
			if (compare == 0) {
				compare = Integer.compare(a.getStop(), b.getStop());
			}
		}
		return compare;
	};

	public static Comparator<? super String> lineComparator = (a, b) -> {
		// Columns 0 to 2 must be chromosome, start and stop; a non-numeric start or stop throws
		// NumberFormatException.
		String[] as = a.split("\t");
		String[] bs = b.split("\t");
		int compare = Integer.compare(Utils.ChrAsInt(as[0]), Utils.ChrAsInt(bs[0]));
		if (compare == 0) {
			compare = Integer.compare(Integer.parseInt(as[1]), Integer.parseInt(bs[1]));
			if (compare == 0) {
				compare = Integer.compare(Integer.parseInt(as[2]), Integer.parseInt(bs[2]));
			}
		}
		return compare;
	};

	public static Comparator<? super String> vcflineComparator = (a, b) -> {
		boolean ah = a.startsWith("#");
		boolean bh = b.startsWith("#");
		// Header lines all compare equal, so a stable sort keeps them in their original order at
		// the top.
		if (ah && bh)
			return 0;
		else if (ah)
			return -1;
		else if (bh)
			return 1;
		String[] as = a.split("\t");
		String[] bs = b.split("\t");
		int compare = Integer.compare(Utils.ChrAsInt(as[0]), Utils.ChrAsInt(bs[0]));
		if (compare == 0) {
			compare = Integer.compare(Integer.parseInt(as[1]), Integer.parseInt(bs[1]));
			if (compare == 0) {
				// Lines with the same chromosome and position are ordered by the QUAL column at
				// index 5.
				compare = Double.compare(quality(as[5]), quality(bs[5]));
			}
		}
		return compare;
	};

	// a missing quality (.) sorts first
	private static double quality(String qual) {
		return qual.equals(".") ? Double.NEGATIVE_INFINITY : Double.parseDouble(qual);
	}

}
