/*
 * Runs variant calling over several input files, with a parameter object and an interval provider
 * supplied at construction. Call works through the input paths in parallel and picks where output
 * should go.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.suresquall.interfaces.Caller;
import com.telvizo.suresquall.interfaces.CallerParams;
import com.telvizo.suresquall.interfaces.IntervalProvider;

import java.nio.file.Path;
import java.util.Arrays;

public class SnppetSqualler implements Caller {
   private CallerParams params;
   private IntervalProvider streamer;
   private Path[] paths;
   private Path outputFolder = null;
   private boolean outputinInputFolder = false;

   public SnppetSqualler(Path[] paths, CallerParams params, IntervalProvider streamer){
      this.params=params;
      this.streamer=streamer;
      this.paths=paths;

   }

   public static void main(String[] args){

   }
   
   public void Call(){
      // With no output folder set, output is marked to go beside the inputs. The flag is only ever
      // set to true here. A null paths array makes Arrays.stream throw NullPointerException.
      if(outputFolder==null) outputinInputFolder=true;
      Arrays.stream(paths).parallel().forEach((Path path) ->{
    	  
      });
   }

public Path getOutputFolder() {
	return outputFolder;
}

public void setOutputFolder(Path outputFolder) {
	this.outputFolder = outputFolder;
}

}
