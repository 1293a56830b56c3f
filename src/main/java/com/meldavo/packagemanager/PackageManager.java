package com.meldavo.packagemanager;

import android.content.Context;
import android.content.Intent;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.ArchiveException;
import org.json.JSONObject;

/**
 * Singleton that unpacks gzip/tar event packages under a root directory and reports progress
 * through broadcasts. Progress values run from 0 to 1. setContext must be called before any
 * extraction method, because weakContext is null until then.
 */
public class PackageManager {
	
	// Singleton instance
	private static PackageManager instance;
	
	// Context
	private WeakReference<Context> weakContext;
	
	private File packagesRootDirectory;
	
	private float packagesBundleExtractionProgress;
	/**
	 * The root archive counts as the first quarter of a package's progress, and its subarchives
	 * share the remaining 0.75. For example, 3 subarchives report 0.5, 0.75 and 1.0.
	 */
	private static float ROOT_PACKAGE_EXTRACTION_PROGRESS = 0.25f;
	
	// Intent to broadcast the inner events
	private Intent broadcastIntent;
	
	/**
	 * Retrieves the singleton's instance.
	 */
	public static PackageManager getInstance(){
		// Created lazily on the first call. The context and root directory stay unset until their
		// setters run.
		if(instance == null){
			instance = new PackageManager();
		}
		return instance;
	}

	/**
	 * Extracts the bundled event packages to the given directory from the compressed archive at given location.
	 */
	public boolean extractPackagesBundleToDirectory(File bundleLocationFile, File packagesBundleDirectory){
		// Returns early if the context has been garbage-collected. In that case no broadcast is
		// sent.
		if(weakContext.get() == null){
			return false;
		}
		
		// Performance logging
		long startTime = System.currentTimeMillis();
		LoggingUtils.logd("********** extractPackagesBundleToDirectory STARTED EXECUTION **********");
		
		// Broadcast extract bundle event began
        packagesBundleExtractionProgress = 0;
		// Bundle progress restarts at 0 on every run, since the field is shared by the whole
		// bundle pass.
		broadcastIntent = new Intent("BROADCAST_EXTRACT_BUNDLE_STARTED");
		weakContext.get().sendBroadcast(broadcastIntent);
					
		// Perform root archive extraction						
		try{
			// This must run first, because it produces the per-package archives that the next step
			// lists.
			extractPackagesBundleRootArchive(bundleLocationFile, packagesBundleDirectory);
		}catch(Exception e){
			LoggingUtils.loge("Error extracting packages bundle root archive", e);
			return false;
		}
		
		// Perform whole bundle archive extraction
		try{
			// On failure, false is returned after STARTED was broadcast, and FINISHED is never
			// sent.
			unZipAndExtractBundledEventPackages(packagesBundleDirectory);
		}catch(Exception e){
			LoggingUtils.loge("Error unziping and extracting bundle event packages. (The app did not crash.)", e);
			return false;
		}
		
		// Broadcast extract bundle event finished
		broadcastIntent = new Intent("BROADCAST_EXTRACT_BUNDLE_FINISHED");
		weakContext.get().sendBroadcast(broadcastIntent);
		
		// Performance logging
		long endTime = System.currentTimeMillis();
		// Milliseconds are converted to seconds, so 1500 ms logs as 1.500000.
		LoggingUtils.logd(String.format("********** extractPackagesBundleToDirectory FINISHED EXECUTION (%f) **********", (float)(endTime - startTime)/1000));
		return true;
	}
	

	/**
	 * Extracts the given event package to the specified directory.
	 */
	public void extractPackageToDirectory(File packageZip, File targetPoint, boolean needsSubpackageExtraction) throws IOException, ArchiveException {
		if(weakContext.get() == null){
			return;
		}
		
		LoggingUtils.logd("inside extractPackageToDirectory");
		// Performance logging
		long startTime = System.currentTimeMillis();
		LoggingUtils.logd("********** extractPackageToDirectory STARTED EXECUTION **********");
		
		// Get package name
		String packageName = getPackageNameFromFile(packageZip);
        
        // Broadcast that the extraction of an event has started.
        broadcastIntent = new Intent("BROADCAST_EXTRACT_PACKAGE_STARTED");
        broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageName);
        weakContext.get().sendBroadcast(broadcastIntent);
		
		// Performance logging
		long startRootExtractionTime = System.currentTimeMillis();
        
		// The root archive extraction counts as 25% of the total event extraction
		unGzipAndUntarFileToDirectory(packageZip, targetPoint);

		// Performance logging
		long endRootExtractionTime = System.currentTimeMillis();
		LoggingUtils.logd(String.format("PERFORMANCE_LOG: Event's '%s' root ZIP extraction time: %f sec **********", packageName, (float)(endRootExtractionTime - startRootExtractionTime)/1000));
		
		// Broadcast that extraction progress was made
		broadcastIntent = new Intent("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO");
        broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageName);
		// Always the fixed 0.25, whether or not subpackages are extracted afterwards.
		broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", ROOT_PACKAGE_EXTRACTION_PROGRESS);
        weakContext.get().sendBroadcast(broadcastIntent);
		
		// Should we also extract subpackages (subzips)?
		if(needsSubpackageExtraction){						                
            // Performance logging
            long startSubzipsTotalExtractionTime = System.currentTimeMillis();
			
			// Actually unzip bundled event packages (subzips)
			unZipBundledEventSubPackages(packageZip, targetPoint, packageName);
			
			// Performance logging
			long endSubzipssTotalExtractionTime = System.currentTimeMillis();
			LoggingUtils.logd(String.format("PERFORMANCE_LOG: Event's '%s' all sub-ZIPs  total extraction time: %f sec **********", packageName, (float)(endSubzipssTotalExtractionTime - startSubzipsTotalExtractionTime)/1000));
		}
		
		// Broadcast that the extraction of an event finished
		broadcastIntent = new Intent("BROADCAST_EXTRACT_PACKAGE_FINISHED");
		broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageName);
		weakContext.get().sendBroadcast(broadcastIntent);
					
		// Performance logging
		long endTime = System.currentTimeMillis();
		LoggingUtils.logd(String.format("********** extractPackageToDirectory FINISHED EXECUTION (%f) **********", (float)(endTime - startTime)/1000));
	}
	
	/**
	 * Retrieves the config file object from the given subpackage, contained within the specified package.
	 */
	public JSONObject getSubpackageConfiguration(String packageName, String subpackageName){
		// Get config file
		File configFile = new File(packagesRootDirectory + File.separator + packageName + File.separator + subpackageName + File.separator + "config.json");
		
		// Retrieve subpackage contents if the configuration file exists
		if(isWithinPackagesRoot(configFile) && configFile.exists()){
			// Configuration
			JSONObject config = null;
									
			// Lines are rejoined with "\n", so the original line endings are not kept. A read or
			// JSON parse error returns null, the same as a missing file.
			try {									    
				// Create an input stream from the configuration file
				FileInputStream fis = new FileInputStream(configFile);

				// Read the config file into a string
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				  sb.append(line).append("\n");
				}
				reader.close();
				
				// Close the input stream related to the configuration file
				fis.close();
				
				// Build the configuration object
				config = new JSONObject(sb.toString());
			}catch(Exception e){
				LoggingUtils.loge("Error get subpackage configuration", e);
			}
						
			return config;
		}
		
		return null;
	}

	/**
	 * Get the directory of the package corresponding to the specified identifier.
	 */
	public File getPackageDirectory(String packageIdentifier) {
		// The path is returned without checking that it exists.
		return new File(packagesRootDirectory, packageIdentifier);
	}

	/**
	 * Retrieves the event's subpackage directory.
	 */
	public File getSubpackageDirectory(String packageName, String subpackageName){
		// Root directory
		File directory;
			
		// Create java File for the specified package
		File packageDirectory = new File(packagesRootDirectory, packageName);

		// Get the directory for the specified subpackage
		directory = new File(packageDirectory, subpackageName);

		return directory;
	}

	/**
	 * Creates the subpackage update directory from the specified package identified by the package name and subpackage name path.
	 */
	public File createSubpackageUpdateDirectory(String packageName, String subpackageName) {
		// Get directory component
		File packageDirectory = new File(packagesRootDirectory, packageName);
		
		// Create target temp update directory to hold the downloaded files
		File targetDirectory = new File(packageDirectory, subpackageName + ".update");
		// Any earlier update directory is removed, so the download always starts in an empty
		// folder. The result of mkdirs is not checked.
		if (targetDirectory.exists()) {
			FileUtils.deleteRecursive(targetDirectory);
		}
		targetDirectory.mkdirs();
		
		return targetDirectory;
	}

	/**
	 * Retrieves the file from the specified subpackage identified by the package name and subpackage name and the file's name path and relative directory structures.
	 */
	public File getFile(String packageName, String subpackageName, String fileName) {
		// Target file
		File file = new File(packagesRootDirectory + File.separator + packageName + File.separator + subpackageName + File.separator + fileName);
		
		// Null if the file doesn't exist or lies outside the packages root directory
		if(!isWithinPackagesRoot(file) || !file.exists()){
			// A name such as "../x" that resolves outside the packages root gives null, the same
			// as a missing file.
			file = null;
		}
		
		return file;
	}

	/**
	 * Checks whether the given file resolves to a location inside the packages root directory.
	 */
	private boolean isWithinPackagesRoot(File file) {
		try {
			// Canonical paths resolve ".." segments and symbolic links before the comparison.
			String rootPath = new File(String.valueOf(packagesRootDirectory)).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator suffix stops a sibling such as "/data/pkgs2" from matching the root
			// "/data/pkgs". A failure to resolve a path counts as outside.
			return filePath.equals(rootPath) || filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Retrieve the update directory from the specified package identified by the package name and subpackage name path.
	 */
	public File getSubpackageUpdateDirectory(String packageName, String subpackageName) {
		// Get directory component
		File packageDirectory = new File(packagesRootDirectory, packageName);
		
		// Target temp update directory holding the downloaded files
		File targetDirectory = new File(packageDirectory, subpackageName + ".update");
		
		return targetDirectory;
	}
	
	/**
	 * Extracts the bundled event root archive containing all individual subzips.
	 */
	private void extractPackagesBundleRootArchive(File bundleLocationFile, File packagesBundleDirectory) throws IOException, ArchiveException {
		if(weakContext.get() == null){
			return;
		}
		
		// Performance logging
		long startTime = System.currentTimeMillis();
		
		// Extract root zip bundle
		unGzipAndUntarFileToDirectory(bundleLocationFile, packagesBundleDirectory);
		
		// Performance logging
		long endTime = System.currentTimeMillis();
		LoggingUtils.logd(String.format("PERFORMANCE_LOG: Events bundle root ZIP extraction time: %f sec **********", (float)(endTime - startTime)/1000));
						
		// Broadcast bundle progress extraction percentages
		packagesBundleExtractionProgress += 0.25f;
		broadcastIntent = new Intent("BROADCAST_EXTRACT_BUNDLE_PROGRESS_INFO");
		broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", packagesBundleExtractionProgress);
		weakContext.get().sendBroadcast(broadcastIntent);
	}
	
	/**
	 * All-in-one un-zip and extraction method. Takes in a packages bundle containing all bundle packages (subpackages)
	 * and extracts all subpackages to the given target point.
	 */
	private void unZipAndExtractBundledEventPackages(File packagesBundleDirectory) throws IOException, ArchiveException {
		// If the bundle came with an android_events_content folder, move its contents up into the bundle directory
		File androidEventPropertyFolder = new File(packagesBundleDirectory.getAbsolutePath().concat("/android_events_content"));
		// The folder is flattened before listing, so its archives are picked up by the loop below.
		if (androidEventPropertyFolder.exists()) {
			FileUtils.copyFolder(androidEventPropertyFolder, packagesBundleDirectory);
			FileUtils.deleteRecursive(androidEventPropertyFolder);
		}
		
		// Get all bundle files in the packages folder
		File bundleMetaDirectory = packagesBundleDirectory;
		File[] filesToExtract = bundleMetaDirectory.listFiles();
		
		// Progress calculations. Calculate and average progress for each package (subpackage) extraction
		float initialProgress = packagesBundleExtractionProgress;
		// The step divides by the number of archives only, so progress ends at 1.0. With no
		// archives the division is by zero, but the loop then never advances progress.
		int archiveCount = 0;
		for (File candidate : filesToExtract) {
			if (candidate.isFile() && !candidate.isHidden() && (candidate.getName().endsWith(".tar") || candidate.getName().endsWith(".gz"))) {
				archiveCount++;
			}
		}
		float progressForEachExtraction = (1 - initialProgress)/(archiveCount);
				
		// Iterate through and unzip all packages (subpackages) & delete temp zip files
		for (File packageZip : filesToExtract) {
			if (packageZip.isFile() && !packageZip.isHidden() && (packageZip.getName().endsWith(".tar") || packageZip.getName().endsWith(".gz"))) { 						
				// Each package also sends its own STARTED, PROGRESS and FINISHED broadcasts under
				// its identifier.
				extractPackageToDirectory(packageZip, packagesBundleDirectory, true);
                
                // Broadcast bundle progress extraction percentages
                packagesBundleExtractionProgress += progressForEachExtraction;
                broadcastIntent = new Intent("BROADCAST_EXTRACT_BUNDLE_PROGRESS_INFO");
                broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", packagesBundleExtractionProgress);
                weakContext.get().sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * Extracts the subzips of an event package at an event package zip's extraction point.
	 */
	private void unZipBundledEventSubPackages(File packageZip, File targetPoint, String packageName) throws IOException, ArchiveException {
		// Progress calculations. Calculate and average progress for each subpackage extraction
		float initialProgress = ROOT_PACKAGE_EXTRACTION_PROGRESS;
		
		// Get main extractable directory (same as the directory of its zip name)
		String dir = targetPoint + File.separator + getPackageNameFromFile(packageZip);
		File extractableDirectory = new File(dir);
		
		// Get all archive files within the extractable directory
		ArrayList<File> filesToZipFiles = new ArrayList<File>();
		File[] filesToExtract = extractableDirectory.listFiles();
		for(File currentFile : filesToExtract){
			// Archives are collected before any extraction, because extracting deletes each
			// archive and adds new files to this directory.
			if(currentFile.isFile() && !currentFile.isHidden() && (currentFile.getName().endsWith(".tar") || currentFile.getName().endsWith(".gz"))){
				filesToZipFiles.add(currentFile);
			}
		}
		
		// Progress is calculated as a percent over number of items to extract
		float progressForEachExtraction = (1 - initialProgress)/(filesToZipFiles.size());
		
		// Iterate through each package (subpackage) file and extract it into the extractable directory
		for(File subpackage : filesToZipFiles){
			// Extract the subpackage archive
			unGzipAndUntarFileToDirectory(subpackage, extractableDirectory);
						
			// Broadcast bundle progress extraction percentages
			initialProgress += progressForEachExtraction;
			broadcastIntent = new Intent("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO");
            broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER", packageName);
			broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", initialProgress);
			weakContext.get().sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Un-Zips the file.
	 */
	private static void unGzipAndUntarFileToDirectory(File fileToUnzip, File dir) throws IOException, ArchiveException {
	    // Both the .gz and the intermediate .tar are deleted, so the input archive is consumed.
	    // The .tar is looked for at the .gz path minus every ".gz" in it.
	    String filename = fileToUnzip.getAbsolutePath();
	    
	    // Un-gzip first if the file is gzipped
	    if (fileToUnzip.getName().endsWith(".gz")) {
	        FileUtils.unGzip(fileToUnzip, dir);
	        
	        // Get tar
	        filename = filename.replace(".gz", "");
	        
	        // Delete gz
	        FileUtils.deleteFile(fileToUnzip);
	        
	        fileToUnzip = new File(filename);
	    }
	    
	    // Use tar
	    FileUtils.unTar(fileToUnzip, dir);
	    
	    // Delete tar
	    FileUtils.deleteFile(fileToUnzip);
	}
	
	/**
	 * Retrieves the package name of event's corresponding packageZip.
	 */
	private static String getPackageNameFromFile(File packageZip){
		// ".tar.gz" is tested before ".gz", otherwise "x.tar.gz" would yield "x.tar". replace
		// drops every occurrence, so "a.tar.b.tar" yields "a.b".
		if(packageZip.getName().endsWith(".tar.gz")){
			return packageZip.getName().replace(".tar.gz", "");
		}
		else if(packageZip.getName().endsWith(".gz")){
			return packageZip.getName().replace(".gz", "");
		}
		else if(packageZip.getName().endsWith(".tar")){
			return packageZip.getName().replace(".tar", "");
		}
		
		return null;
	}
	
	/**
	 * Sets the application context of the Package Manager.
	 */
	public void setContext(Context context){
		// Held weakly, so the manager does not keep the context alive. Once it is collected, the
		// extraction methods return without work.
		this.weakContext = new WeakReference<Context>(context);
	}

	/**
	 * Sets the directory path of where the packages are found.
	 */
	public void setPackagesRootDirectory(File packagesRootDirectory){
		// Must be set before any path method is used, because every package and subpackage path is
		// built from it.
		this.packagesRootDirectory = packagesRootDirectory;
	}

}
