/*
 * Calls variants from a BAM file over windows read from a design file and writes them, sorted, to
 * an output file in a VCF-like layout. The caller sets params in the constructor, then the
 * updater, then setOutput, which writes the header and creates a scratch file, and only then
 * Stream. Stream builds the list of sequences and runs them in five batches. For each sequence,
 * design lines become Wind objects, which are filtered and then filled with reads through
 * UpdateThrough and the WindmillUpdater, and their variant text is appended to the scratch file.
 * At the end the scratch lines are filtered, sorted and appended to the output, and the scratch
 * file is deleted.
 */
package com.telvizo.suresquall.windmill;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.suresquall.interfaces.IntervalProvider;
import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.snppet.SNPBamReaderPool;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.utils.UtilFunctions;
import com.telvizo.suresquall.windmill.entities.Var;
import com.telvizo.suresquall.windmill.entities.Wind;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * The IntervalProvider methods overridden here, other than GetUpdater and SetUpdater, all throw a
 * RuntimeException; work is driven only through Stream.
 */
public class WindmillStreamer implements IntervalProvider {
    private double eps = 0.00001;
    private SnppetParamsPredicates params = null;

    /**
     * Replaced by the params' list in setParams and handed to every Wind through setFilters before
     * its reads are added.
     */
    private List<Predicate<Var>> variantFilters = new ArrayList<>();

    public SnppetParamsPredicates getParams() {
        return params;
    }

    public void setParams(SnppetParamsPredicates params) {
        this.params = params;
        // params must be non-null here, and the constructor calls this, so a null params fails at
        // construction.
        this.variantFilters = this.params.getVariantFilters();
    }

    private List<ChromosomeArmSequenceRecord> sequences;
    private ConcurrentHashMap<Integer, List<Wind>> designBeds;
    private final SamReaderFactory factory;
    private Path output;
    private Path scratch;
    /**
     * Opened in setOutput and closed in StreamThrough only after every batch has finished; the
     * scratch content itself is appended with Files.write.
     */
    private BufferedWriter scratchWriter;
    private SNPBamReaderPool bamReaderPool;
    private WindmillUpdater updater;

    /**
     * When empty, StreamThrough reads design lines lazily and in parallel per sequence; otherwise
     * it reads and sorts all lines and processes them sequentially.
     */
    private List<Predicate<Location>> regionFilters = new ArrayList<>();
    /**
     * The AND of all region filters, set only by setRegionFilters; it stays null until that is
     * called and is an empty Optional for an empty list.
     */
    private Optional<Predicate<Location>> combinedPredicate;

    public List<ChromosomeArmSequenceRecord> getSequences() {
        return sequences;
    }
    public void setSequences(List<ChromosomeArmSequenceRecord> sequences) {
        this.sequences = sequences;
    }
    public ConcurrentHashMap<Integer, List<Wind>> getDesignBeds() {
        return designBeds;
    }
    public void setDesignBeds(ConcurrentHashMap<Integer, List<Wind>> designBeds) {
        this.designBeds = designBeds;
    }

    public Path getOutput() {
        return output;
    }
    /**
     * Recreates the output file and writes the single-sample header, then recreates the scratch
     * file in the same directory. params must already be set, because the sample name comes from
     * it, and a null or empty name becomes DefaultSample. Any IOException is rethrown as
     * UncheckedIOException.
     */
    public void setOutput(Path output, String headerArg1, String headerArg2) {
        this.output = output;
        try {
            // Deleting first keeps Files.createFile from throwing FileAlreadyExistsException on a
            // rerun.
            if(this.output.toFile().exists())
            {
                FileUtils.deleteQuietly(this.output.toFile());
            }
            Files.createFile(this.output);
            String sampleName = params.getSampleName();

            if(sampleName == null || sampleName.isEmpty()) {
                sampleName = "DefaultSample";
            }

            Files.write(this.output,Wind.getHeaderSingleSample(sampleName, headerArg1, headerArg2).getBytes(), StandardOpenOption.APPEND);
            // The absolute path is taken so getParent is non-null even when the output is given as
            // a bare file name.
            this.scratch = new File(output.toAbsolutePath().getParent().toString() + File.separator + "rumpelStiltskin.txt").toPath();
            if(this.scratch.toFile().exists())
            {
                FileUtils.deleteQuietly(this.scratch.toFile());
            }
            Files.createFile(this.scratch);
            scratchWriter = new BufferedWriter(new FileWriter(this.scratch.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int count;
    private String chr;

    public List<Predicate<Location>> getRegionFilters() {
        return this.regionFilters;
    }
    public void setRegionFilters(List<Predicate<Location>> filters) {
        this.regionFilters = filters;
        // Folds the list with and, so filters [a, b, c] become a.and(b).and(c); a location must
        // pass every filter.
        this.combinedPredicate = filters.stream().reduce((x, y) -> {
            return x.and(y);
        });
    }

    public WindmillStreamer(SnppetParamsPredicates params) throws Exception {
        setParams(params);
        // Built once per streamer, with CRC checks on and validation stringency set to silent.
        this.factory = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT);
    }

    /**
     * Builds the sequence list from the BAM and the cytoband file, dropping chrM in any letter
     * case, and opens a reader pool on the BAM before running StreamThrough. Any exception from
     * StreamThrough is wrapped in an IOException, and the pool is closed in every case.
     */
    public void Stream(String bamPath, Path cytobandPath, IntervalUpdater updater, ReferenceSequence fullSequence) throws IOException {

        this.sequences = MathUtils.getResolvedDictionary(bamPath, cytobandPath, true).filter(x -> !x.getSequenceName().equalsIgnoreCase("chrM")).collect(Collectors.toList());

        this.bamReaderPool = new SNPBamReaderPool(bamPath);

        try {
            this.StreamThrough(bamPath, fullSequence);
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
        finally {
            this.bamReaderPool.close();
        }
    }

    @Override
    public void ack(Object msgId) {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public void fail(Object msgId) {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public void activate() {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public void deactivate() {
        throw new RuntimeException("not implemented for windmill");
    }
    @Override
    public void nextTuple() {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public HashMap<String, ArrayList<Location>> getAllIntervals() {
        throw new RuntimeException("not implemented for windmill");
    }
    @Override
    public List<Location> getIntervalForRead(SAMRecord read) throws NumberFormatException, IOException {
        throw new RuntimeException("not implemented for windmill");
    }

    /**
     * Must be called before Stream, because UpdateThrough reads this.updater for every window.
     */
    public void SetUpdater(WindmillUpdater updater) throws Exception {
        this.updater = updater;
    }

    @Override
    public IntervalUpdater GetUpdater() {
        return this.updater;
    }

    /**
     * Runs the per-sequence pipeline over all sequences in batches, then merges the scratch file
     * into the output. The scratch file must already exist, so setOutput has to be called first.
     */
    private void StreamThrough(String bamPath, ReferenceSequence fullSequence) throws Exception {
        this.count = 0;
        // Read once here, so the lambdas below capture plain values rather than calling params on
        // every window.
        boolean filterMulti = this.params.isFilterMulti();
        int indelReadDepth = this.params.getIndelReadDepth();
        double indelAF = this.params.getIndelAF();

        Consumer<ChromosomeArmSequenceRecord> op = sequence -> {
            Predicate<Wind> isOnSequence = x -> sequence.getSequenceName().equals(x.getChrString());
            // Compares the first tab-separated field of a design line ignoring case, while
            // isOnSequence compares the Wind's chromosome string exactly.
            Predicate<String> isLineOnSequence = x -> x.split("\t")[0].equalsIgnoreCase(sequence.getSequenceName());
            if (this.regionFilters.isEmpty()) {
                try {
                    // Files.lines is lazy; closing observings in the try below also closes this
                    // source, because stream stages share their close handlers.
                    Stream<String> lines = Files.lines(this.params.getDesign());

                    try (Stream<String> observings = lines.parallel().filter(isLineOnSequence).parallel())
                    {
                        System.out.println(sequence.getSequenceName());
                        // UpdateThrough collects every window of the sequence before it returns,
                        // so reads are fetched for all windows before any variant is written.
                        long windowCount = this.UpdateThrough(observings
                                .map(x -> new Wind(x, fullSequence, this.params))
                                .parallel()
                                .map(x -> {
                                    x.setFilters(this.variantFilters, filterMulti, indelReadDepth, indelAF);
                                    return x;
                                })
                                .filter(x -> !x.isBad())
                                .parallel(), sequence.getSequenceName())
                            .filter(x -> !x.isBad())
                            .filter(x -> x.isHasVariant())
                            .map(x -> {
                                // count() counts stream elements, so windowCount is the number of
                                // windows with variants, not the sum of variantCount.
                                int variantCount = 0;
                                try {
                                    List<String> vars = x.toVariant();

                                    vars.stream().forEach(v ->
                                    {
                                        // Null and empty strings are skipped. Each string is
                                        // appended with no separator, so line breaks come only
                                        // from the strings themselves.
                                        if (v != null && !v.isEmpty() && !v.equalsIgnoreCase("")) {
                                            try {
                                                Files.write(this.scratch, v.getBytes(), StandardOpenOption.APPEND);
                                            } catch (Exception exx) {
                                                // A failed write is printed and skipped, so one
                                                // window's failure does not stop the rest of the
                                                // sequence.
                                                exx.printStackTrace();
                                            }
                                        }
                                    });
                                    variantCount = vars.size();
                                    vars = new ArrayList<>();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    x = null;
                                }
                                return variantCount;
                            })
                            .count();
                        System.out.println(" analyzing....." + sequence.getSequenceName() + ":" + windowCount);
                    }
                } catch (Exception ex) {
                    // Errors for one sequence are printed and the next sequence still runs; "done"
                    // is printed either way.
                    ex.printStackTrace();
                } finally {
                    System.out.println("done " + sequence.getSequenceName());
                }
            } else if (this.combinedPredicate.isPresent()) {
                try {
                    Stream<String> lines = Files.readAllLines(this.params.getDesign()).stream();
                    int numVariants = this.UpdateThrough(lines
                            .sorted(UtilFunctions.lineComparator)
                            .sequential()
                            .map(x -> new Wind(x, fullSequence, this.params))
                            .map(x -> {
                                x.setFilters(this.variantFilters, filterMulti, indelReadDepth, indelAF);
                                return x;
                            })
                            .filter(isOnSequence)
                            .filter(x -> !x.isBad())
                            .filter(combinedPredicate.get())
                            .sorted(UtilFunctions.locationComparator)
                            .sequential(), sequence.getSequenceName())
                            .filter(x -> x.isHasVariant())
                            .sorted(UtilFunctions.locationComparator)
                            .filter(x -> x.isHasVariant())
                            .map(x -> {
                                try {
                                    // The window's variants are appended as one string from
                                    // toVariants, and its count of variant positions is summed
                                    // below.
                                    Files.write(this.scratch, x.toVariants().getBytes(), StandardOpenOption.APPEND);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return x.getNumVariantPositions();
                            })
                            .reduce((r1, r2) -> r1 + r2)
                            .get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Same as the region-filtered path but without the combined predicate.
                try {
                    Stream<String> lines = Files.readAllLines(this.params.getDesign()).stream();
                    int numVariants = this.UpdateThrough(lines
                            .sorted(UtilFunctions.lineComparator)
                            .sequential()
                            .map(x -> new Wind(x, fullSequence, this.params))
                            .map(x -> {
                                x.setFilters(this.variantFilters, filterMulti, indelReadDepth, indelAF);
                                return x;
                            })
                            .filter(isOnSequence)
                            .filter(x -> !x.isBad())
                            .sorted(UtilFunctions.locationComparator)
                            .sequential(), sequence.getSequenceName())
                            .filter(x -> x.isHasVariant())
                            .sorted(UtilFunctions.locationComparator)
                            .filter(x -> x.isHasVariant())
                            .map(x -> {
                                try {
                                    Files.write(this.scratch, x.toVariants().getBytes(), StandardOpenOption.APPEND);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return x.getNumVariantPositions();
                            })
                            .reduce((r1, r2) -> r1 + r2)
                            .get();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // chromosomes are processed in batches of five, the last batch takes the rest
        IntConsumer chunks = x -> {
            // Batches use fixed offsets of 0, 5, 10, 15 and 20; with 24 sequences they hold 5, 5,
            // 5, 5 and 4, and with 12 the last two are empty.
            switch (x) {
                case 0:
                    // Sequences inside a batch run in parallel on the common pool, so at most five
                    // sequences are in flight at once.
                    this.sequences.stream().limit(5).parallel().forEach(op);
                    break;
                case 1:
                    this.sequences.stream().skip(5).limit(5).parallel().forEach(op);
                    break;
                case 2:
                    this.sequences.stream().skip(10).limit(5).parallel().forEach(op);
                    break;
                case 3:
                    this.sequences.stream().skip(15).limit(5).parallel().forEach(op);
                    break;
                case 4:
                    // No limit here, so every sequence past the twentieth lands in this batch.
                    this.sequences.stream().skip(20).parallel().forEach(op);
                    break;
                default:
                    break;
            }
        };


        // The IntStream is sequential, so each batch finishes before the next one starts.
        IntStream.range(0,5).forEach(chunks);

        // Closed only after all batches, since every batch appends to the scratch file.
        this.scratchWriter.close();

        try
        {
            // Files.lines strips line endings, so one is added back to each line. Only lines with
            // more than nine tab-separated fields are kept; for example, a ten-field line gives 10
            // > 9 and stays.
            try (Stream<String> variantStrings = Files.lines(this.scratch)
                    .map(x -> x + "\n")
                    .filter(x -> x.split("\t").length > 9)
                    .sorted(UtilFunctions.vcflineComparator)) {
                // forEachOrdered keeps the sorted order while the lines are appended after the
                // header.
                variantStrings.forEachOrdered(x -> {

                    try {
                        Files.write(this.output, x.getBytes(), StandardOpenOption.APPEND);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Removed only after its lines have been copied to the output.
        if(this.scratch.toFile().exists())
        {
            FileUtils.deleteQuietly(this.scratch.toFile());
        }
    }

    /**
     * Like UpdateThrough, but windows without variants are not flagged here and only reduce is
     * applied, not reduceIndels.
     */
    private Stream<Wind> Update(Stream<Wind> x, ChromosomeArmSequenceRecord sequence) throws Exception {
        System.out.println("updating " + sequence.getSequenceName());

        Function<Wind, Wind> op = y -> {
            // Each window borrows a reader from the pool and returns it in finally, so a failed
            // update neither keeps the reader nor stops the stream.
            SamReader reader = this.bamReaderPool.getSampleReader();
            try {
                y = this.updater.updateInterval(reader, y);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                this.bamReaderPool.closeSampleReader(reader);
            }
            return y;
        };

        Function<List<Wind>, Stream<Wind>> reduce = z -> z.stream().parallel().map(y -> y.reduce());

        Stream<Wind> stream = x
                .parallel()
                .map(op)
                .collect(Collectors.collectingAndThen(Collectors.toList(), reduce));

        return stream;
    }

    /**
     * Updates windows with reads from the bam file, flags windows without variants as bad,
     * then reduces indels and variants of every window.
     */
    private Stream<Wind> UpdateThrough(Stream<Wind> x, String sequenceName) throws Exception {

        // Borrows a pooled reader for the duration of one window's update and always gives it
        // back.
        Function<Wind, Wind> op = y -> {
            SamReader reader = this.bamReaderPool.getSampleReader();
            try {
                y = this.updater.updateInterval(reader, y);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                this.bamReaderPool.closeSampleReader(reader);
            }
            // Also runs when updateInterval threw, so a window left with no variant is marked bad
            // either way.
            if (!y.isHasVariant()) {
                y.setBad(true);
            }
            return y;
        };

        // Collecting to a list makes every window finish updating before any reduction starts;
        // each window has reduceIndels applied before reduce.
        Function<List<Wind>, Stream<Wind>> reduce = z -> z.stream().parallel().map(y -> y.reduceIndels().reduce());

        Stream<Wind> stream = x
                .parallel()
                .map(op)
                .collect(Collectors.collectingAndThen(Collectors.toList(), reduce)).parallel();

        return stream;
    }





    @Override
    public void SetUpdater(IntervalUpdater updater) throws Exception
    {
        // Any IntervalUpdater that is not a WindmillUpdater causes a ClassCastException here.
        this.updater = (WindmillUpdater)updater;
    }

    /**
     * Command-line run taking the design file, BAM, cytoband file, output path and reference as
     * the first five arguments; leaving one out throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        long startTime = System.nanoTime();
        String numCores = String.valueOf(14);
        String designBedPath = args[0];

        String bamPath = args[1];

        // This takes effect only if set before the common ForkJoinPool is created, so it comes
        // before any parallel stream runs.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", numCores);

        Path cytoBandFilePath = new File(args[2]).toPath();
        String vcfPath = args[3];

        String reference = args[4];
        String headerArg1 = "";
        String headerArg2 = "4.1";

        try {
            // The design path given here is what StreamThrough later reads through getDesign.
            SnppetParamsPredicates params = new SnppetParamsPredicates(new File(designBedPath).toPath(), null, null, true, false);
            params.MakeVariantFilters(0.3, 10, 0.1, 1, 0, 5, 5, -1, true, false);
            params.setSampleName("Samplex");
            WindmillUpdater updater = new WindmillUpdater(params);
            ReferenceSequence referenceSequence = SequenceFactory.MakeReference(reference);

            WindmillStreamer streamer = new WindmillStreamer(params);

            try {
                streamer.SetUpdater(updater);
                streamer.setOutput(new File(vcfPath).toPath(), headerArg1, headerArg2);
                streamer.Stream(bamPath, cytoBandFilePath, updater, referenceSequence);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        long endTime = System.nanoTime();
        long duration = (endTime - startTime) / 1000000;  //divide by 1000000 to get milliseconds.
        // Integer division, so 2500 ms prints as 2secs.
        System.out.println("done in " + (duration / 1000) + "secs");
    }
}
