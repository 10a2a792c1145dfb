/*
 * Parses records of four lines each (an ID line starting with '@', a sequence line, a line
 * starting with '+', and one more line) from a file, always keeping the next record's sequence
 * read ahead. The constructor or setReader opens the file and reads the first record. After that,
 * hasNextSequence reports whether a sequence is buffered, and nextSequence hands it over and reads
 * the following record. When the input ends or an ID line is malformed, the streams are closed.
 */
package com.telvizo.suresquall.windmill.entities;

import it.unimi.dsi.lang.MutableString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public final class FastaParser {
	private BufferedReader reader;
	private boolean hasNext;
	private FileInputStream fis;
	/**
	 * Upper-cased sequence line of the record read ahead; null once input is exhausted or a read
	 * failed.
	 */
	private MutableString nextSequence = null;

	public FastaParser() {
	}

	public FastaParser(final File fasta) throws IOException {
		this();
		setReader(fasta);
	}

	/**
	 * Errors in the first record are printed, not thrown, so the parser then simply reports no
	 * sequence.
	 */
	public void setReader(final File fasta) throws IOException {
		fis = new FileInputStream(fasta);
		reader = new BufferedReader(new InputStreamReader(fis));
		try {
			readNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readNext() throws Exception {
		String line = null;
		String sequence = null;
		String line2 = null;
		String line3 = null;
		// Cleared first so any exception below leaves the parser reporting no further sequence.
		nextSequence = null;

		try {
			// Skip blank lines; close everything once the input is exhausted
			do {
				line = reader.readLine();

				if (line == null) {
					nextSequence = null;
					reader.close();
					if (fis != null)
						fis.close();
					return;
				}
			} while (line.length() == 0);

			if (!line.startsWith("@")) {
				nextSequence = null;
				reader.close();
				if (fis != null)
					fis.close();
				throw new Exception("ID line didn't start with '@'");
			}

			try {
				sequence = reader.readLine();
				if (sequence == null)
					throw new IOException("No more data");

				line2 = reader.readLine();
				if (line2 == null)
					throw new IOException("No more data");

				if (!line2.startsWith("+"))
					throw new Exception("Midline '" + line2
							+ "' didn't start with '+'");

				line3 = reader.readLine();
				if (line3 == null)
					throw new IOException("No more data");

			} catch (IOException e) {
				throw new Exception(
						"Ran out of data in the middle of a fastq entry.  Your file is probably truncated");
			}

			// A sequence line "acgt" is stored as "ACGT"; the ID and other lines are discarded.
			nextSequence = new MutableString(sequence.toUpperCase());

		} catch (IOException e) {
			nextSequence = null;
			e.printStackTrace();
		}
	}

	public boolean hasNextSequence() {
		return nextSequence != null;
	}

	/**
	 * Returns false and leaves the caller's buffer unchanged when nothing is buffered; otherwise
	 * copies the sequence and reads ahead, returning true even if that read-ahead failed.
	 */
	public boolean nextSequence(MutableString sequence) {

		if (nextSequence == null)
			return false;
		sequence.replace(nextSequence);
		try {
			readNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private MutableString removeBracket(MutableString sequence) {
		return sequence.substring(1, sequence.length());
	}

	public Reader getBaseReader() {
		return reader;
	}

	private class OneBaseAtATimeReader extends Reader {
		private final BufferedReader sequenceReader;

		OneBaseAtATimeReader(BufferedReader sequenceReader) {
			this.sequenceReader = sequenceReader;
		}

		/**
		 * Skips characters until '>' or end of input, returning -1 in both cases; hasNext records
		 * which one stopped it.
		 */
		@Override
		public int read() throws IOException {
			final int firstByte = reader.read();
			if (firstByte == -1) {
				hasNext = false;
				return -1;
			}
			if (firstByte == '>') {
				hasNext = true;
				return -1;
			} else {
				return read();
			}
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() throws IOException {
			// Intentionally does nothing
		}
	}
}
