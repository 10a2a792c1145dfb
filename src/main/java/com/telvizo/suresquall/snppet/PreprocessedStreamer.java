/*
 * Reads a file of interval lines and keeps those that parse and pass an optional combined filter,
 * then sorts them and groups them by integer chromosome into backboneBeds. It then updates every
 * chromosome's intervals against a BAM file. Stream sets the updater, resolves the sequence
 * dictionary, opens a SNPBamReaderPool on the BAM, runs StreamSample, and closes the pool
 * afterward. StreamSample walks the dictionary records in parallel: for each chromosome that has
 * intervals, Update passes every interval with a pooled reader to the updater, and the re-sorted
 * result replaces that chromosome's entry. setDesignFilter must run before Stream for any filter
 * to apply.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.math.Utils;
import com.telvizo.suresquall.interfaces.IntervalProvider;
import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.utils.UtilFunctions;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class PreprocessedStreamer implements IntervalProvider {

    private boolean discardNonUnique = false;
    private double eps = 0.00001;
    private Path backbone;
    private int mode;
    private int backboneCount = 0;
    private int method;
    /**
     * Set only by setDesignFilter and null until then; StreamSample reads it only when
     * designFilter is non-empty.
     */
    private Optional<Predicate<Location>> combinedPredicate;
    private List<ChromosomeArmSequenceRecord> sequences;
    /**
     * Maps the chromosome number from Utils.ChrAsInt to that chromosome's intervals; StreamSample
     * fills it, then replaces it entry by entry as chromosomes are updated.
     */
    private ConcurrentMap<Integer, List<Location>> backboneBeds;
    private final SamReaderFactory factory;
    private Path output;
    private Path outputCustom;
    private int aveSampleOnTarget = 0;
    private int aveRefOnTarget = 0;
    private double sampleAve;

    private double refAve;
    private int counter;
    private double dipMean;
    private int aveSampleOnTargetCustom = 0;
    private int aveRefOnTargetCustom = 0;
    private SnppetParamsPredicates params = null;
    private List<Predicate<Location>> designFilter;
    private int transMethod = 0;
    private int totalCount = 0;
    
    private DoubleStream.Builder signalCombined;
    private DoubleStream.Builder signalXCombined;
    private DoubleStream.Builder signalYCombined;
    private double noise = 0.1;
    /**
     * Created anew by each Stream call and closed before that call returns.
     */
    private SNPBamReaderPool bamReaderPool;
    
    private IntervalUpdater updater;
    
    public boolean isDiscardNonUnique() {
        return discardNonUnique;
    }

    public void setDiscardNonUnique(boolean discardNonUnique) {
        this.discardNonUnique = discardNonUnique;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<ChromosomeArmSequenceRecord> getSequences() {
        return sequences;
    }

    public void setSequences(List<ChromosomeArmSequenceRecord> sequences) {
        this.sequences = sequences;
    }

    public ConcurrentMap<Integer, List<Location>> getBackboneBeds() {
        return backboneBeds;
    }

    public void setBackboneBeds(ConcurrentMap<Integer, List<Location>> backboneBeds) {
        this.backboneBeds = backboneBeds;
    }

    public int getTransMethod() {
        return transMethod;
    }

    public void setTransMethod(int transMethod) {
        this.transMethod = transMethod;
    }

    /**
     * Combines the predicates with AND once, at call time, so later changes to the list are not
     * reflected. An empty list yields an empty Optional, and StreamSample then applies no filter.
     */
    public void setDesignFilter(List<Predicate<Location>> theFilter) {

        designFilter = theFilter;
        combinedPredicate = designFilter.stream().reduce((c, nextPredicate) -> c.and(nextPredicate));

    }

    /**
     * Stores the backbone path, mode, method and output. The output file is deleted and created
     * empty, and an IOException there is printed without stopping construction.
     */
    public PreprocessedStreamer(String backbone, String sampleBam, String cytoband_, int mode, int method, Path output) throws Exception {
        this.backbone = new File(backbone).toPath();
        this.mode = mode;
        this.method = method;
        this.output = output;
        this.designFilter = new ArrayList<>();
        
        try {
            FileUtils.deleteQuietly(this.output.toFile());
            Files.createFile(this.output);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.factory = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT);

    }

    /**
     * Same setup as the constructor above, with discardNonUnique also stored.
     */
    public PreprocessedStreamer(Path backbone, Path sampleBam, Path cytoband_, int mode, int method, float threshold,
            Path output, boolean discardNonUnique) throws Exception {
        this.backbone = backbone;
        this.mode = mode;
        this.method = method;
        this.output = output;
        this.designFilter = new ArrayList<>();
        this.discardNonUnique = discardNonUnique;
        
        try {
            FileUtils.deleteQuietly(this.output.toFile());
            Files.createFile(this.output);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.factory = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT);

    }

    /**
     * The updater passed here replaces any set through SetUpdater. The pool is closed in finally,
     * so its readers are released even when StreamSample throws.
     */
    public void Stream(String bam, Path dict, IntervalUpdater updater) throws IOException {

        this.updater = updater;
        // Each resolved dictionary record becomes one chromosome to update; its name must map
        // through Utils.ChrAsInt to the same key as the intervals' getChr.
        sequences = MathUtils.getResolvedDictionary(bam, dict, true).collect(Collectors.toList());
        this.bamReaderPool = new SNPBamReaderPool(bam);
        try {
            StreamSample(bam);
        } finally {
            bamReaderPool.close();
        }
    }
  /**
   * Same steps as the method above, but each interval is built as a DesignBed with its bases
   * fetched from param.
   */
  public void Stream(String bam, Path dict, IntervalUpdater updater, ReferenceSequence param) throws IOException {

        this.updater = updater;
        sequences = MathUtils.getResolvedDictionary(bam, dict, true).collect(Collectors.toList());
        this.bamReaderPool = new SNPBamReaderPool(bam);
        try {
            StreamSample(bam,param);
        } finally {
            bamReaderPool.close();
        }
    }
  /**
   * Builds intervals with VariantBed; each chromosome's list then goes through Update, which casts
   * every interval to DesignBed.
   */
  private void StreamSample(String bam) throws IOException {
         if (designFilter.isEmpty()) {
            // groupingByConcurrent is an unordered collector, so a chromosome's list need not keep
            // the sorted order; updateChromosome sorts the list again after updating.
            backboneBeds = Files.readAllLines(backbone).stream().parallel()
                    .map(VariantBed::new)
                    .filter(b -> !b.isBad())
                    .sorted(UtilFunctions.locationComparator)
                    .collect(Collectors.groupingByConcurrent(Location::getChr));
        } else {
            if (combinedPredicate.isPresent()) {
                backboneBeds = Files.readAllLines(backbone).stream()
                        .map(VariantBed::new)
                        .filter(b -> !b.isBad())
                        .filter(combinedPredicate.get())
                        .sorted(UtilFunctions.locationComparator)
                        .collect(Collectors.groupingByConcurrent(Location::getChr));
            } else {
                backboneBeds = Files.readAllLines(backbone).stream()
                        .map(VariantBed::new)
                        .filter(b -> !b.isBad())
                        .sorted(UtilFunctions.locationComparator)
                        .collect(Collectors.groupingByConcurrent(Location::getChr));
            }
        }
        // An empty map means no line gave a usable interval, whether lines failed to parse or the
        // filter removed them.
        if (backboneBeds.isEmpty()) {
            throw new IOException("all backbone intervals were filtered out; does the file have hits and other columns?");
        }
        Consumer<ChromosomeArmSequenceRecord> updateChromosome
                = (t) -> {
                    
                    // A sequence with no intervals is skipped.
                    List<Location> bedHits = backboneBeds.get(Utils.ChrAsInt(t.getSequenceName()));
                    if (bedHits == null) {
                        return;
                    }
                            try {
                                // Update is lazy, so the updater calls happen during collect. Any
                                // exception from them, including the RuntimeException that Update
                                // wraps, is printed and leaves this chromosome's old list in the
                                // map.
                                bedHits = Update(bedHits.parallelStream(), t)
                                        .sorted(UtilFunctions.locationComparator)
                                        .collect(Collectors.toList());
                                backboneBeds.put(Utils.ChrAsInt(t.getSequenceName()), bedHits);
                                System.out.println(t.getSequenceName());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        };
                        
                        // Chromosomes run in parallel, and each chromosome's intervals run in a
                        // parallel stream as well. All of them share the pool's readers and block
                        // in getSampleReader when none is free.
                        sequences.stream().parallel().forEach(updateChromosome);

        IntConsumer chunks = (int t) -> {
            switch (t) {
                case 0: {
                    sequences.stream().limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 1: {
                    sequences.stream().skip(5).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 2: {
                    sequences.stream().skip(10).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 3: {
                    sequences.stream().skip(15).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 4: {
                    sequences.stream().skip(20).parallel().forEach(updateChromosome);
                    break;
                }
            }
        };
    }
 /**
  * Same steps as the VariantBed version, with each line parsed by DesignBed against ref. Lines
  * that DesignBed marks bad are dropped, such as lines whose start equals stop or whose bases
  * cannot be fetched.
  */
 private void StreamSample(String bam,ReferenceSequence ref) throws IOException {
         if (designFilter.isEmpty()) {
            backboneBeds = Files.readAllLines(backbone).stream().parallel()
                    .map(l->new DesignBed(l,ref))
                    .filter(b -> !b.isBad())
                    .sorted(UtilFunctions.locationComparator)
                    .collect(Collectors.groupingByConcurrent(Location::getChr));
        } else {
            if (combinedPredicate.isPresent()) {
                backboneBeds = Files.readAllLines(backbone).stream()
                        .map(l->new DesignBed(l,ref))
                        .filter(b -> !b.isBad())
                        .filter(combinedPredicate.get())
                        .sorted(UtilFunctions.locationComparator)
                        .collect(Collectors.groupingByConcurrent(Location::getChr));
            } else {
                backboneBeds = Files.readAllLines(backbone).stream()
                        .map(l->new DesignBed(l,ref))
                        .filter(b -> !b.isBad())
                        .sorted(UtilFunctions.locationComparator)
                        .collect(Collectors.groupingByConcurrent(Location::getChr));
            }
        }
        if (backboneBeds.isEmpty()) {
            throw new IOException("all backbone intervals were filtered out; does the file have hits and other columns?");
        }
        Consumer<ChromosomeArmSequenceRecord> updateChromosome
                = (t) -> {
                    try {
                    
                    List<Location> bedHits = backboneBeds.get(Utils.ChrAsInt(t.getSequenceName()));
                    if (bedHits == null) {
                        return;
                    }
                    // Prints the name before updating, whereas the other version prints it only
                    // after a successful update.
                    System.out.println(t.getSequenceName());
                            try {
                                bedHits = Update(bedHits.parallelStream(), t)
                                        .sorted(UtilFunctions.locationComparator)
                                        .collect(Collectors.toList());
                                backboneBeds.put(Utils.ChrAsInt(t.getSequenceName()), bedHits);
                                
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                    } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        };
                        
                        sequences.stream().parallel().forEach(updateChromosome);

        IntConsumer chunks = (int t) -> {
            switch (t) {
                case 0: {
                    sequences.stream().limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 1: {
                    sequences.stream().skip(5).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 2: {
                    sequences.stream().skip(10).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 3: {
                    sequences.stream().skip(15).limit(5).parallel().forEach(updateChromosome);
                    break;
                }
                case 4: {
                    sequences.stream().skip(20).parallel().forEach(updateChromosome);
                    break;
                }
            }
        };
    }
 
   
    /**
     * Each interval takes a reader from the pool, is replaced by what updater.updateInterval
     * returns, and gives the reader back in finally so that a failing interval does not keep it.
     * The cast requires DesignBed instances; a ClassCastException or any updater exception is
     * rethrown wrapped in a RuntimeException.
     */
    private Stream<Location> Update(Stream<Location> backbones, ChromosomeArmSequenceRecord chr) throws Exception {
        
        return backbones.map((Location t) -> {
            final SamReader sample = bamReaderPool.getSampleReader();
            try {
                t=updater.updateInterval(sample,(DesignBed)t);
                
                
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                bamReaderPool.closeSampleReader(sample);
            }
            return t;
        });
        
    }
    /**
     * Expects five arguments in order: interval file, BAM, dictionary path, output file, and the
     * genome argument for SequenceFactory.MakeReference. Any exception is printed, and the elapsed
     * time is still reported.
     */
    public static void main(String[] args){
        long start=System.nanoTime();
        String bedFile=args[0];
        String bamFile=args[1];
        String bandFile=args[2];
        Path bandPath=new File(bandFile).toPath();
        String outFile=args[3];
        String genome=args[4];
        try{
            SnppetParamsPredicates params=new SnppetParamsPredicates(new File(bedFile).toPath(), null, null, false, false);
            SnppetUpdater updater = new SnppetUpdater(params);
            ReferenceSequence ref=SequenceFactory.MakeReference(genome);
            // Passes the interval file as the backbone, with mode 0 and method 0.
            PreprocessedStreamer streamer = new PreprocessedStreamer(bedFile, bedFile, bedFile, 0, 0, new File(outFile).toPath());
            try {
                streamer.SetUpdater(updater);
                streamer.Stream(bamFile, bandPath, updater,ref);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        
        
        // Converts nanoseconds to milliseconds, then uses integer division to get whole seconds:
        // 2,500 ms prints 2.
        long diff=System.nanoTime() - start;
        diff=diff/(1000000);
        System.out.println("done in " + (diff/1000) + "secs");
    }

    public SamReaderFactory getFactory() {
        return factory;
    }

    public Path getOutputCustomPath() {
        return outputCustom;
    }

    /**
     * Deletes any existing file at the path and creates it empty; failures are printed, and the
     * path stays stored.
     */
    public void setOutputCustomPath(Path outputFilteredPath) {
        this.outputCustom = outputFilteredPath;
        try {
            FileUtils.deleteQuietly(outputFilteredPath.toFile());
            Files.createFile(outputFilteredPath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
    public void setParams(SnppetParamsPredicates the_params) {
        //not implemented
    }

    public double getNoise() {
        return noise;
    }

    public void setNoise(double noise) {
        this.noise = noise;
    }
    @Override
    public void ack(Object o) {
        //not implemented
    }

    @Override
    public void fail(Object o) {
        //not implemented
    }

    @Override
    public void activate() {
        //not implemented
    }

    @Override
    public void deactivate() {
        //not implemented
    }

    @Override
    public void nextTuple() {
        //not implemented
    }

    @Override
    public HashMap<String, ArrayList<Location>> getAllIntervals() {
        return null;
    }

    @Override
    public List<Location> getIntervalForRead(SAMRecord r) throws NumberFormatException, IOException {
        return null;
    }
    
    /**
     * Rejects null with a plain Exception and leaves the current updater unchanged.
     */
    @Override
    public void SetUpdater(IntervalUpdater component) throws Exception {
        if(component==null){
            throw new Exception();
        }
        updater=component;
    }
    
    @Override
    public IntervalUpdater GetUpdater() {
        return updater;
    }

}
