package com.tallarix.gear.rice.help.internal;

import com.tallarix.gear.rice.help.IFileReplaceConfirm;
import com.tallarix.gear.rice.help.IHelpUpdateListener;
import com.tallarix.gear.rice.help.IOpenGearHelpManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class OpenGearHelpManager implements IOpenGearHelpManager {

	/**
	 * These are valid file types that can be augmented to <code>_openGearHelp</code> and will
	 * be scanned upon finding the base help file type (<code>_openGearHelp</code>) in a zip
	 * file or the base help file is present in a directory.
	 */
	public static final String[] VALID_FILE_TYPES = new String[]{".htm", ".html", ".pdf", ".txt", ".swf", ".helplink"};
	
	private File helpRoot;

	private Collection<IHelpUpdateListener> listeners = new LinkedList<IHelpUpdateListener>();
	
	/**
	 * 
	 * @param ogHelpRoot <code>File</code> pointing to the folder where OpenGear help files
	 * will be copied to.
	 * @param createHelpRoot If <code>true</code> then the help root folder will be created
	 * if it doesn't already exist.
	 * @throws <code>IOException</code>
	 */
	public OpenGearHelpManager(File ogHelpRoot, boolean createHelpRoot) throws IOException{
		helpRoot = ogHelpRoot;
		if(createHelpRoot){
			createHelpDirectory(helpRoot);
		}
	}
	
	/**
	 * This is the default constructor to be used with the Eclipse RCP. It assumes an installed
	 * Eclipse RCP so this will use the given directory where the RCP is installed. OpenGear
	 * help will be stored in "/<Install Location>/help/manuals/opengear".
	 * @param installLocation Not used; the installed location of the Eclipse RCP is always used.
	 * @param createHelpRoot If <code>true</code> then the help root folder will be created
	 * if it doesn't already exist.
	 * @throws <code>IOException</code>
	 */
	public OpenGearHelpManager(Location installLocation, boolean createHelpRoot) throws IOException{
		try {
			URL url = Platform.getInstallLocation().getURL();
			// The URL is rebuilt through the multi-argument URI constructor so that characters
			// such as spaces in the install path are quoted. new File(URI) accepts only absolute
			// file-scheme URIs.
			File installDir = new File(new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null));
			helpRoot = new File(installDir, "help" + File.separator + "manuals" + File.separator + "opengear");
			if(createHelpRoot){
				createHelpDirectory(helpRoot);
			}
		} catch (URISyntaxException e) {
			throw new IOException("Cannot add help contents directly to root.");
		}
	}
	
	/**
	 * A.K.A. Extracted help dir.
	 * 
	 * Verifies that we've been given a valid root directory. If the root directory
	 * does not already exist then it will be created. If it is not a directory then
	 * it will be deleted and then created. <br><br>Next a test is done to see if
	 * this directory is one that we can put other opengear help files, which is done
	 * by checking for the presence of a special "_openGearHelp" file in this
	 * directory. If that marker file is not present then it will be added.
	 * @param rootFile
	 * @throws IOException
	 */
	private void createHelpDirectory(File rootFile) throws IOException{
		if(!rootFile.exists()){
			rootFile.mkdirs();
		}else if(!rootFile.isDirectory()){
			if(rootFile.delete()){
				// After the non-directory is deleted, the recursive call takes the "does not
				// exist" path and creates the directory and marker.
				createHelpDirectory(rootFile);
				return; //we're done
			}
		}
		// now we have a directory to use.
		File markerEntry = new File(rootFile, "_openGearHelp");
		// Either marker name is accepted. ".openGearHelp" is created only when neither exists.
		if(!markerEntry.exists()){
			markerEntry = new File(rootFile, ".openGearHelp");
		}
		if(!markerEntry.exists()){
			markerEntry.createNewFile();
		}
	}
	
	/**
	 * Returns the File that is the help root. This did not necessarily already exist
	 */
	@Override
	public File getHelpDirectory() throws IOException{
		return( helpRoot );
	}

	/**
	 * This returns all potential help files based on the given query parameters.
	 * The <code>deviceType</code> name is the most important and will be fuzzily matched
	 * along with the device version number so if multiple matches are found they will
	 * be sorted where a better matched file will be before less matched items in the array.
	 * Also matching is case insensitive.
	 * <code>ManualFileMatcherForFiles</code> is used to match help files to query parameters.
	 * @param deviceType String that is the minimum query parameter that must be used.
	 * @param deviceVersion Used for matching by firmware version.
	 * @param locale String indicating the locale of the client requesting matches for.
	 * @return <code>File[]</code> that may be empty, or <code>null</code> if the help
	 * directory cannot be listed.
	 * The array is sorted from best match first and less accurate matches later.
	 * @throws IOException
	 */
	@Override
	public File[] getOpenGearHelpFiles(String deviceType,
			String deviceVersion, String locale) throws IOException {
		// Normalizes to match installed names. For example, "OG-3G.x (B)" becomes "og_3g_x_(b)"
		// and then "og_3g_x_b". The character class runs after lowercasing, so its upper-case
		// range never matches.
		deviceType = deviceType.toLowerCase();
		deviceType = deviceType.replace(' ', '_');
		deviceType = deviceType.replace('-', '_');
		deviceType = deviceType.replace('.', '_');
		deviceType = deviceType.replaceAll("[^A-Za-z0-9_]", "");
		File fileDir = this.getHelpDirectory();
		if(fileDir.exists() && fileDir.isDirectory()){
			File[] possibleMatches = fileDir.listFiles(new AllowedTypesFilter(deviceType, VALID_FILE_TYPES, true));
			if(possibleMatches != null){
				ManualFile matchAgainst = new ManualFile(deviceType, deviceVersion, locale);
				Comparator<File> compare = new ManualFileMatcherForFiles(matchAgainst);
				Arrays.sort(possibleMatches, compare);
			}
			// Can be null when the directory exists but cannot be listed.
			return (possibleMatches);
		}
		// Help directory doesn't exist so there isn't a matching file
		return new File[0];
	}

	/**
	 * This returns the best help file based on the given query parameters. 
	 * <code>ManualFileMatcherForFiles</code> is used to match help files to query parameters.
	 * @param deviceType String that is the minimum query parameter that must be used.
	 * @param deviceVersion Used for matching by firmware version.
	 * @param locale String indicating the locale of the client requesting matches for.
	 * @return <code>File</code> or possibly <code>null</code> if none are found.
	 */
	@Override
	public File getOpenGearHelpFile(String deviceType, String deviceVersion, String locale) throws Exception{
		File[] possibleMatches = getOpenGearHelpFiles(deviceType, deviceVersion, locale);
		if(possibleMatches != null && possibleMatches.length > 0){
			return (possibleMatches[0]);
		}
		return (null);
	}	
	
	/**
	 * Given a File name, this determines and returns the extension.
	 * @param theFileName String File name to find extension of.
	 * @return String extension including preceding period ("."), or an
	 * empty string if no extension.
	 */
	public String getExtension(String theFileName){
		String extension = "";
		if(theFileName != null){
			// A leading dot counts. ".openGearHelp" gives ".opengearhelp", "Manual.PDF" gives
			// ".pdf", and "a.tar.gz" gives ".gz".
			int i = theFileName.lastIndexOf('.');
			if (i >= 0 ){
				extension = theFileName.substring(i).toLowerCase();
			}
			
		}
		return extension;
	}
	
	/**
	 * Returns all allowed help file types.
	 * @return String[] list of allowed file types.
	 */
	@Override
	public String[] getAllowedTypes(){
		return( VALID_FILE_TYPES );
	}

	private boolean isRecursiveAdd(File file){
		//this extra precaution of making sure we didn't get a .zip file for the
		//help root extraction is very important because we don't want to allow
		//recursive add the entire zip file without determining what contents are valid.  
		if(file != null && file.getAbsolutePath().startsWith(helpRoot.getAbsolutePath())){
			// The check is a substring test on the whole absolute path, not only on the file name,
			// and index 0 does not count.
			if(file.getAbsolutePath().indexOf(".tmp")>0){
				//this file is in the help root but it is a temp file so it is okay
				return false;
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Determines if the given file is one that is allowed to be added
	 * as a help file.
	 * <br/>If a zip it should have the ".openGearHelp" (or "_openGearHelp") file contained
	 * in it and at least one file with a valid extension based on the file types
	 * returned from getAllowedTypes(). 
	 * <br/>If a directory it should have the ".openGearHelp" (or "_openGearHelp")
	 * file in it. Any other file must have an allowed extension.
	 * @param file the File to test.
	 * @return true if the given file is allowed, otherwise false.
	 */
	@Override
	public boolean isAllowed(File file) {
		// Anything already under the help root is rejected, except paths containing ".tmp". That
		// exception is what lets the downloaded zip, written into the help directory under a
		// ".tmp-" prefix, be installed.
		if(file != null && file.exists() && !isRecursiveAdd(file)){
			if(file.isDirectory()){
				File markerFile = new File(file, ".openGearHelp");
				if(!markerFile.exists()){
					markerFile = new File(file, "_openGearHelp");
				}
				if(markerFile.exists()){
					return true;
				}
			}else{
				String extension = getExtension(file.getName());
				if(".zip".equals(extension)){
					//ensure zip 1) contains _openGearHelp file and 2) contains allowed file types 
					try{
						boolean hasValidContent = false;
						ZipFile zip = null ;
						try{
							// A zip is accepted only if it has a marker at its top level, every
							// directory entry maps to a destination, and at least one file has an
							// allowed extension. Any exception, including the one thrown for a
							// marker at a root directory, makes it not allowed.
							zip = new ZipFile(file, ZipFile.OPEN_READ);
							ZipEntry markerEntry = zip.getEntry(".openGearHelp");
							if(markerEntry == null){
								markerEntry = zip.getEntry("_openGearHelp");
							}
							if(markerEntry != null){
								//contains _openGearHelp file, now check names of other files
								Enumeration<? extends ZipEntry> zips = zip.entries();
								while(zips.hasMoreElements()){
									ZipEntry entry = zips.nextElement();
									if(!entry.isDirectory()){
										// One allowed file anywhere is enough. The loop still runs
										// to the end so that every directory entry is checked.
										if(isAllowedExtension(getExtension(entry.getName()))){
											hasValidContent = true;
										}
									}else{
										File entryFile = getDestFileForZipEntry(this.helpRoot, zip, entry);
										if(entryFile == null){
											return false;				
										}
									}
								}
							}else{
								return false;
							}
						}finally{
							if(zip != null){
								zip.close();
							}
						}
						//all directory entries are valid and it has the _openGearHelp file
						return hasValidContent;
					}catch(Exception e){
						//not a zip file, cannot be read or has bad content
						return false;
					}
				}else{
					return isAllowedExtension(extension);
				}
			}
		}
		return false;
	}
	
	/**
	 * Test to see if the given extension (including the ".") is allowed extension
	 * for this manager.
	 * @param extension <code>String</code> to test.
	 * @return <code>true</code> if the given extension is allowed.
	 */
	protected boolean isAllowedExtension(String extension){
		boolean retVal = false;
		String[] allowedTypes = getAllowedTypes();
		if(extension != null){
			extension = extension.toLowerCase();
			// Matching is exact against the lowercase list, so the extension must include its
			// leading dot.
			for(int i=0; i<allowedTypes.length; i++){
				if(allowedTypes[i].equals(extension)){
					retVal = true;
					break;
				}
			}
		}
		return( retVal );
	}
	
	/**
	 * Given the resulting InputStream, this will save that to the given output file.
	 * If the file already exists then the <code>IFileReplaceConfirm</code> will be
	 * queried.
	 * @param is <code>InputStream</code> of the file to save. It will be closed if 
	 * no exception occurs.
	 * @param outputFile <code>File</code> to save file to.
	 * @param confirm <code>IFileReplaceConfirm</code> indicating whether or not overwrite a file
	 * and whether or not we've been instructed to stop the installation.
	 * @throws <code>IOException</code>
	 */
	private void saveFile(InputStream is, File outputFile, IFileReplaceConfirm confirm) throws IOException{
		if(outputFile != null){
			// The order matters: a missing target is written without asking, a null confirm always
			// overwrites, and replace-all skips the per-file prompt.
			if(!outputFile.exists() || confirm == null || confirm.isReplaceAll() || confirm.confirmReplace( outputFile )){
				FileOutputStream fos = null;
				BufferedInputStream bis = null;
				try{
					bis = new BufferedInputStream( is );
					fos = new FileOutputStream( outputFile );
					int amt = 0;
					// read returns -1 at end of stream, which ends the loop. Cancellation is
					// checked once per 255-byte chunk, and bytes already written stay in
					// outputFile.
					while(amt >= 0 && (confirm == null || !confirm.isCanceled())){
						byte []readBytes = new byte[255];
						amt = bis.read( readBytes );
						if(amt > 0){
							fos.write( readBytes, 0, amt );
						}
					}
					// The stream is closed and nulled here so the finally block does not close it
					// again. The input is closed only on this success path.
					bis.close();
					bis = null;
				}finally{
					if(fos != null){
						try{
							fos.close();
						}catch( Exception anyE ){}
					}
					if(bis != null){
						try{
							bis.close();
						}catch( Exception anyE ){}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the given source file (or directory) to the giving destination file.
	 * If the given source is a directory, the files (and directory) will be
	 * scanned and copied to the destination directory.
	 * @param srcFile <code>File</code> that is to be copied.
	 * @param dstFile <code>File</code> that is the destination file or directory.
	 * @param confirm <code>IFileReplaceConfirm</code> indicating whether or not overwrite a file
	 * and whether or not we've been instructed to stop the installation.
	 * @throws IOException
	 */
	protected void copyFileOrDir(File srcFile, File dstFile, IFileReplaceConfirm confirm) throws IOException{
		if(srcFile.exists()){
			if(srcFile.isDirectory()){
				// A source directory cannot be copied onto an existing regular file.
				if(dstFile.exists() && !dstFile.isDirectory()){
					throw new IOException("Destination is not a directory");
				}
				if(!dstFile.exists()){
					dstFile.mkdirs();
				}
				File []children = srcFile.listFiles();
				for(File file : children){
					copyFileOrDir(file, new File(dstFile, file.getName()), confirm);
					if(confirm.isCanceled()){
						return;
					}
				}
			}else{
				FileInputStream fis = null;
				try{
					fis = new FileInputStream( srcFile );
					saveFile(fis, dstFile, confirm);
				}finally{
					if(fis != null){
						try{
							fis.close();
						}catch( Exception anyE ){}
					}
				}
			}
		}
	}
	
	/**
	 * This install's the giving file and will rename it to the given
	 * name.  If the given file exists then 
	 * <code>confirm</code> indicates if it should be replaced by
	 * this one or not. If the given file is a zip file then it is
	 * expanded (of valid file (zip) types) into the installation folder.
	 * If it is a file of any other type
	 * then it is directly added to the help installation directory.  If
	 * the file is a directory then it is just copied to the
	 * help installation folder.
	 * @param file the File to install.
	 * @param fileName the name of the file to rename to for installation.
	 * @param confirm IFileReplaceConfirm to query when installing files.
	 */
	protected void installHelpFile(File file, String fileName, IFileReplaceConfirm confirm) throws IOException{
		// Permission is judged on the source file, but whether it is unzipped depends on the
		// extension of fileName.
		if(isAllowed(file)){
			String extension = getExtension(fileName);
			if(".zip".equals(extension)){
				processZipFile(file, confirm);
			}else{
				copyFileOrDir(file, new File( this.getHelpDirectory(), fileName), confirm);
			}
			notifyListeners();
			
		}else{
			throw new IOException( "\"" + file.getName() +"\" is not a valid help file." );
		}
	}	
	
	/**
	 * Maps a zip entry to its destination under extractionRoot, or returns null to skip it. Throws
	 * when a marker sits in a directory whose own name is empty. Note that this can create
	 * directories along the way, even when it is only called to validate a zip.
	 */
	private File getDestFileForZipEntry(File extractionRoot, ZipFile zip, ZipEntry zipEntry) throws IOException{
		//if a directory is marked for openGear help then the entire thing is to be extracted to the
		//help file installation directory.
		if (zipEntry == null)  {
			return(null);
		}
		if(zipEntry.isDirectory()){
			ZipEntry markerEntry = zip.getEntry(zipEntry.getName() + ".openGearHelp");
			if(markerEntry == null){
				markerEntry = zip.getEntry(zipEntry.getName() + "_openGearHelp");
			}
			if(markerEntry != null){
				//only install the directory
				String markerName = markerEntry.getName();
				// Reduces the marker path to the name of its directory. For example,
				// "docs/card/_openGearHelp" becomes "docs/card", then "card" below, and the
				// destination is helpRoot/card.
				markerName = markerName.substring(0, markerName.lastIndexOf('/')); 
				//markerName must be helpdir/subdirbase/_openGearHelp -- where subdirbase <> "" 
				if(markerName.length() > 0){
					markerName = markerName.substring(markerName.lastIndexOf('/') + 1);
					//get the directory above the marker and extract contents to that directory
					if(markerName.length() > 0){
						//special case is we will need to create this directory -- this can never be the
						//starting zip root dir because it must be filename/_openGearHelp
						File destFile = new File(extractionRoot, markerName);
						if(!isInsideDirectory(extractionRoot, destFile)){
							return null; //not a valid entry
						}
						return( destFile );
					}
				}
				// Reached when the marker's directory name is empty, for example a directory entry
				// "/" holding "/_openGearHelp".
				throw new IOException("Cannot add help contents directly to root.");
			}
		}
		// Check to see that we are trying to write within the proper dir.
		String parentDir = zipEntry.getName();
		// Example: "docs/card/page.htm" gives slashIndex 9, fileName "page.htm" and parentDir
		// "docs/card/". The directory entry "docs/card/" is first trimmed to "docs/card", giving
		// fileName "card" and parentDir "docs/".
		if(parentDir.endsWith("/")){
			parentDir = parentDir.substring(0, parentDir.lastIndexOf('/'));
		}
		int slashIndex = parentDir.lastIndexOf('/');
		// An index of 0 means a leading slash, such as "/a.htm". Those entries fall to the
		// root-of-zip branch, where the slash is removed.
		if(slashIndex > 0){
			// The entry is inside a directory of the zip; see if any containing
			// directories (inclusive of extractionRoot) need to be created for it.
			String fileName = parentDir.substring(slashIndex + 1);
			parentDir = parentDir.substring(0, slashIndex + 1);
			File parentDirFile = new File(extractionRoot, parentDir);
			if( isInsideDirectory(extractionRoot, parentDirFile) ){
				if(parentDirFile != null){
					if(!parentDirFile.exists()){
						parentDirFile.mkdirs();
					}else if(!parentDirFile.isDirectory()){
						return null; //not a valid entry
					}
					// Now create and extract to the file itself
					File destFile = new File(parentDirFile, fileName);
					if( isInsideDirectory(extractionRoot, destFile) ){
						//Yes, we're in the right place to extract an entry.
						destFile.getParentFile().mkdirs();
						return( destFile );
					}
				}
			}
		}else{
			//just a file in the root of the zip file so it gets extracted into the help dir
			String fName = zipEntry.getName();
			// Top-level directory entries like "docs/" become "docs". They have no extension, so
			// they are never allowed and yield null.
			fName = fName.replace("/", "");
			if(isAllowedExtension(getExtension(fName))){
				File destFile = new File(extractionRoot, fName);
				if(isInsideDirectory(extractionRoot, destFile)){
					return( destFile );
				}
			}
		}
		return( null );
	}

	private boolean isInsideDirectory(File root, File file) throws IOException{
		String rootPath = root.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		// Both paths are canonical, so ".." segments and symbolic links are resolved before
		// comparing. The separator is appended so that a sibling like "/help/opengear2" does not
		// count as inside "/help/opengear". The root itself counts as inside.
		return filePath.equals(rootPath) || filePath.startsWith(rootPrefix);
	}
	
	/**
	 * The contents are expanded from the zip file into the help installation folder.
	 * The zip file is searched for a directory that has an "_openGearHelp" file in it.
	 * Those directories are the ones that are to be extracted to the help installation
	 * directory.  Files in the root of the zip with an allowed extension are extracted
	 * directly to the help installation folder.
	 * @param zipFile
	 * @param confirm IFileReplaceConfirm for overwriting files.
	 * @throws ZipException
	 * @throws IOException
	 */
	protected void processZipFile(File zipFile, IFileReplaceConfirm confirm) throws ZipException, IOException{
		ZipFile zip = null;
		try{
			zip = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries != null && entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				// Every entry is resolved against the help root using its full zip path. Only a
				// marked directory's own entry is mapped to a single-segment name.
				File destFile = getDestFileForZipEntry(this.helpRoot, zip, zipEntry);
				if(zipEntry != null && destFile != null){
					if(!zipEntry.isDirectory()){
						// The parent is created here in case no directory entry for it appeared
						// earlier in the zip.
						if(!destFile.getParentFile().exists()){
							destFile.getParentFile().mkdirs();
						}
						InputStream zis = null;
						try{
							zis = zip.getInputStream(zipEntry);
							saveFile(zis, destFile, confirm);
						}finally{
							if(zis != null){
								try{
									zis.close();
								}catch(Exception anyE){}
							}
						}
					}else{
						destFile.mkdirs();
					}
				}
				// Cancellation is checked after each entry, so entries already written remain.
				if(confirm.isCanceled()){
					break;
				}
			}
		}finally{
			if(zip != null){
				zip.close();
			}
		}
	}
	
	/**
	 * generates "<deviceType>-<deviceVersion>-<locale>" suitable for a file prefix.
	 * @param deviceType
	 * @param deviceVersion
	 * @param locale
	 * @return the file prefix
	 */
	private String buildFilePrefix(String deviceType, String deviceVersion, String locale){
		// Hyphens separate the parts, so hyphens inside each part become underscores. For example,
		// ("Card-A", " 1-2 ", "en-US") gives "card_a-1_2-en_us". deviceType is not trimmed, and a
		// null deviceType throws.
		StringBuffer newName = new StringBuffer(deviceType.replace('-', '_').toLowerCase());
		if(deviceVersion != null && deviceVersion.trim().length() > 0){
			newName.append('-');
			newName.append(deviceVersion.trim().replace('-', '_').toLowerCase());
		}
		if(locale != null && locale.trim().length() > 0){
			newName.append('-');
			newName.append(locale.trim().replace('-', '_').toLowerCase());
		}
		return (newName.toString());
	}

	/**
	 * This install's the giving file and will rename it to something that is
	 * close to the file's extension and naming scheme so that it is easier to
	 * find in the future. The name will be a combination of the given
	 * parameters and the original file's extension.
	 * If the install file exists then <code>confirm</code> indicates if it 
	 * should be replaced by this one or not. If the given file is a zip file 
	 * then it is expanded (of valid file (zip) types) into the installation
	 * folder.  If it is a file of any
	 * other type then it is directly added to the help installation directory.  If
	 * the file is a directory then it is just copied to the
	 * help installation folder.
	 * @param file
	 * @param deviceType
	 * @param deviceVersion
	 * @param locale
	 * @param confirm
	 * @throws NullPointerException
	 * @throws IOException
	 */
	@Override
	public void installHelpFile(File file, String deviceType, String deviceVersion, String locale, IFileReplaceConfirm confirm) throws IOException{
		if(file != null){
			String newExt = "";
			if(!file.isDirectory()){
				newExt = getExtension(file.getName());
			}
			if(".zip".equals(newExt)){
				// A zip is extracted under the names of its entries, so it is installed under its own name.
				installHelpFile(file, confirm);
				return;
			}
			installHelpFile(file, buildFilePrefix(deviceType, deviceVersion, locale) + newExt, confirm);
		}
	}
	
	/**
	 * This install's the giving file and will keep the original file's name (extension).  If the file exists
	 * then <code>confirm</code> indicates if it should be replaced by this one or not. If the given
	 * file is a zip file then it is expanded (of valid file (zip) types) into the installation folder.
	 * If it is a file of any other type then it is directly added to the
	 * help installation directory.  If the file is a directory then it is just copied to the
	 * help installation folder.
	 * @param file the File to install.
	 * @param confirm IFileReplaceConfirm to use for file overwrites and cancellation.
	 * @throws NullPointerException
	 * @throws IOException
	 */
	@Override
	public void installHelpFile(File file, IFileReplaceConfirm confirm) throws IOException{
		if(file != null){
			installHelpFile(file, file.getName(), confirm);
		}
		
	}
	
	/**
	 * This downloads and install's the file at the given URL.  If the file exists
	 * then <code>confirm</code> indicates if it should be replaced by this one or not. If the downloaded
	 * file is a zip file then it is expanded (of valid file (zip) types) into the installation folder.
	 * If it is a file of any other allowed type then it is directly added to the
	 * help installation directory.
	 * @param url the URL to download and install.
	 * @param newNamePrefix the name (without extension) to rename the file to for installation,
	 * or <code>null</code> to keep the downloaded file's name.
	 * @param confirm IFileReplaceConfirm to use for file overwrites and cancellation.
	 * @throws NullPointerException
	 * @throws IOException
	 */
	protected void installHelpFile(URL url, String newNamePrefix, IFileReplaceConfirm confirm) throws IOException{
		URLConnection urlConn = url.openConnection();
		urlConn.connect();
		if(urlConn instanceof HttpURLConnection){
			HttpURLConnection http = (HttpURLConnection) urlConn;
			// Any status other than 200 is an error, including 204 and any redirect the connection
			// did not follow itself.
			if(http.getResponseCode() != HttpURLConnection.HTTP_OK){
				String responseMessage = http.getResponseMessage();
				if(responseMessage == null){
					throw new IOException(url.toExternalForm() + " returned a response code of " + http.getResponseCode() + ".");
				}else{
					throw new IOException(url.toExternalForm() + " returned a response of \"" + responseMessage + "\" (code " + http.getResponseCode() + ").");
				}
			}
		}
		String fName = null;
		String cd = urlConn.getHeaderField("content-disposition");
		if(cd != null ) {
			int fnameIndex = cd.lastIndexOf("filename=");
			if(fnameIndex >= 0){
				fName = cd.substring(fnameIndex + "filename=".length()).trim();
				//drop surrounding quotes and any path the server sent along
				if(fName.length() > 1 && fName.startsWith("\"") && fName.endsWith("\"")){
					fName = fName.substring(1, fName.length() - 1);
				}
				// Only the part after the last '/' or '\' is kept, so "docs\card.zip" becomes
				// "card.zip". When there is no separator, lastIndexOf gives -1 and the whole name
				// is kept.
				fName = fName.substring(Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\')) + 1);
			}
		}
		// When the header gives no name, fall back to the last path segment of the URL. A URL
		// ending in '/' gives an empty name and fails below.
		if(fName == null || fName.length()==0){
			String myPath = url.getPath();
			// extract file name from and URL
			if(myPath != null) {
				int lastSlash = myPath.lastIndexOf('/');
				if(lastSlash >= 0) {
					fName = myPath.substring(lastSlash+1).trim();
				}
			}
		}
		if(fName == null || fName.length()==0){
			throw new IOException( "Unable to determine filename from URL." );
		}else{
			String ext = getExtension(fName);
			if(newNamePrefix != null){
				fName = newNamePrefix + ext;
			}
			InputStream is = null;
			File tempFile = null;
			if(".zip".equals(ext)){
				try{
					is = urlConn.getInputStream();
					//download to temp dir first because we need to unzip this and place contents into the help installation
					tempFile = File.createTempFile( ".tmp-" + fName + "-", ext, this.getHelpDirectory());
					// The temp file is fresh, so replacing is always allowed, but cancellation is
					// forwarded to the caller's confirm so a long download can be stopped.
					saveFile(is, tempFile, new IFileReplaceConfirm(){
						@Override
						public boolean confirmReplace(File oldFile) {
							return( true );
						}
						@Override
						public boolean isCanceled() {
							return( confirm.isCanceled() );
						} 
						@Override
						public boolean isReplaceAll() {
							return( true );
						}
					});
					if(!confirm.isCanceled()){
						// The temp file is installed under its own name. Because that name ends in
						// ".zip", the contents are extracted rather than copied, and newNamePrefix
						// has no effect on the extracted files.
						installHelpFile(tempFile, confirm);
					}
				}finally{
					if(is != null){
						try{
							is.close();
						}catch( Exception anyE ){
						}
						is = null;
					}
					if(tempFile != null){
						tempFile.delete();
					}
				}
			}else if(isAllowedExtension(ext)){
				try{
					is = urlConn.getInputStream();
					//if all is good then just save the file (no unzipping)
					tempFile = new File( getHelpDirectory(), fName);
					saveFile(is, tempFile, confirm);
					notifyListeners();
				}finally{
					if(is != null){
						try{
							is.close();
						}catch( Exception anyE ){
						}
						is = null;
					}
				}
			}else{
				throw new IOException( "This is not a valid help file." );		
			}
		}
	}

	/**
	 * This downloads and install's the file at the given URL and will keep the original file's name (extension).
	 * If the file exists then <code>confirm</code> indicates if it should be replaced by this one or not. If the
	 * downloaded file is a zip file then it is expanded (of valid file (zip) types) into the installation folder.
	 * If it is a file of any other allowed type then it is directly added to the
	 * help installation directory.
	 * @param url the URL to download and install.
	 * @param confirm IFileReplaceConfirm to use for file overwrites and cancellation.
	 * @throws NullPointerException
	 * @throws IOException
	 */
	@Override
	public void installHelpFile(URL url, IFileReplaceConfirm confirm) throws IOException{
		installHelpFile(url, null, confirm);		
	}
	
	/**
	 * This downloads and install's the file at the given URL and will rename it to something that is
	 * close to the file's extension and naming scheme so that it is easier to
	 * find in the future. The name will be a combination of the given
	 * parameters and the original file's extension.
	 * If the install file exists then <code>confirm</code> indicates if it 
	 * should be replaced by this one or not. If the downloaded file is a zip file 
	 * then it is expanded (of valid file (zip) types) into the installation
	 * folder.  If it is a file of any
	 * other allowed type then it is directly added to the help installation directory.
	 * @param url
	 * @param deviceType
	 * @param deviceVersion
	 * @param locale
	 * @param confirm
	 * @throws NullPointerException
	 * @throws IOException
	 */
	@Override
	public void installHelpFile(URL url, String deviceType, String deviceVersion, String locale, IFileReplaceConfirm confirm) throws IOException{
		installHelpFile(url, buildFilePrefix(deviceType, deviceVersion, locale), confirm);
	}
	
	/**
	 * Notify any listeners that help file installations have occured.
	 */
	protected void notifyListeners(){
		// Listener exceptions are swallowed so that one failing listener neither stops the others
		// nor fails the install.
		try{
			for(IHelpUpdateListener listener : listeners){
				try{
					listener.helpUpdated(this);
				}catch(Exception e){}
			}
		}catch(Exception e){}
	}
	
	@Override
	public void addHelpUpdateListener(IHelpUpdateListener listener) {
		// Duplicates are detected by equals, so a listener registered twice is notified once.
		if(!listeners.contains(listener)){
			listeners.add( listener );
		}
	}
	
	@Override
	public void removeHelpUpdateListener(IHelpUpdateListener listener) {
		listeners.remove(listener);
	}
}
