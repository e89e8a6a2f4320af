/*
 * Builds deployment packages from a workspace of process projects. Each selected project folder
 * that holds a <name>.process file and a deployment prefs file is copied into a relative
 * .deploytemp folder. The listener and connector profile names listed in its prefs are looked up
 * in an XML profile file, each found profile is written as a properties file beside the copy, and
 * the copy is zipped into <name>.vpkg in the output folder. createPackage drives the run through
 * copyFilesToVPKG, which per process also writes a commented-out properties template, an XML
 * profile file when listeners exist, and lines for deploy.bat and deploy.sh. The prefs readers
 * leave runtime names and raw listener and connector values in static fields that
 * createConnectionProfilesProperties reads later, and the islocal flag set by
 * writeConnectionProfilesFiles tells each lookup whether a profile was found.
 */
package com.pelmevan.viaduct.createpackage;

import com.tordevia.viaduct.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instance fields hold the run parameters and per-process lists. The static fields are shared by
 * every instance in the JVM, so runs in the same JVM see one another's profile state until it is
 * reset.
 */
public class ConvertVPKG {

	/**
	 * Filled by createPackage from the parameters; an empty profileName means that every profile
	 * listed in a prefs file is selected.
	 */
	String studioWorkspace = "";
	String outputPath= "" ;
	String processName = "" ;
	String profileName = "";
	/**
	 * Set to "1" at the start of copyFilesToVPKG and passed to the deploy script writers for each
	 * packaged process.
	 */
	String instanceValue = null;
	/**
	 * Relative path, so the temp folder is created under the JVM's working directory, not under
	 * the workspace; a workspace subfolder with this name is never treated as a process.
	 */
	private static final String tempPath = ".deploytemp";
	private static final String VERSIONATTR = "version";
	private static final String VERSIONSTR = "1.0";
	private static final String PROFILEAUTOCONNECT = "autoconnect";
	private static final String LITERAL_NO = "No";
	private static final String PROFILEDESC = "desc";
	private static final String PROFILEID = "id";
	private static final String ROOTNAME = "DataTools.ServerProfiles";
	private static final String xmlServerProfiles = "ServerProfiles.xml";
	private static final String CHILDNAME = "profile";
	private static final String PROFILENAME = "name";
	private static final String PROVIDERID = "providerID";
	private static final String PROPERTYTAG = "property";
	private static final String PROPERTYNAMEATTR = "name";
	private static final String PROPERTYVALUEATTR = "value";
	private static final String BASEPROPERTIESTAG = "baseproperties";
	private static final String CONNECTOR = "connector";
	private static final String LISTENER = "listener";
	private static final String PRODUCT_PROCESS_FILE_NAME = "com.bf.product.process.prefs";
	private static final String FILE_REPOSITORY_PROVIDERID = "org.eclipse.datatools.connectivity.repository.file.connectionProfile";
	private static final String FILE_REPOSITORY_NAME = "org.eclipse.datatools.connectivity.repository.file.fileName";
	private static final String CONNECTIONPROFILE = "com.bf.connectionprofile.";
	private static final String CONNECTIONPROFILE_CONNECTOR = ".connector.connectionProfile";
	private static final String CONNECTIONPROFILE_LISTENER = ".listener.connectionProfile";	
	private static final String CONNECTOR_PROFILE_REFERENCE = "connector.profile.reference";
	private static final String LISTENER_PROFILE_REFERENCE = "listener.profile.reference";
	private static final String LISTENER_PROCESS_NAME = "listener.base.processname";
    /**
     * Appended to the absolute workspace path when no profile repository is given or it is
     * "default".
     */
    private static final String DEFAULT_CONNECTION_REPO = File.separator+".metadata"+File.separator+".plugins"+File.separator+"org.eclipse.datatools.connectivity"+File.separator+"ServerProfiles.dat";
	/**
	 * These four are created lazily and cached by getDocumentBuilder and getTransformer, and are
	 * used only to write the XML profile file.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = null;
    private static DocumentBuilder documentBuilder = null;
    private static TransformerFactory transFactory = null;
    private static Transformer transformer = null;
    
    /**
     * Used for every parse of profile XML in readFileBasedRepositoryPath,
     * readXMLContentToProperties and getProfilePath; getDocumentBuilder keeps a separate factory
     * that only creates new documents.
     */
    static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Profile files are parsed without resolving external entities
    static {
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaced by a fresh builder from dbf before each parse.
     */
    static DocumentBuilder db=null;
    /**
     * Profile XML searched first for each name. copyFilesToVPKG resets it to ServerProfiles.xml
     * and replaces it per process when a custom repository file is given.
     */
    static File serverbasedxmlfile = null;
    static File filebasedxmlfile = null;
    /**
     * Names of the properties file and XML profile file made for the current process, handed to
     * the deploy script writers; either is null when nothing was written.
     */
    static String conProfilePropFileName = null;
    static String dsrFileName = null;
    /**
     * These static lists and runtime names are filled while reading the prefs files and read back
     * by createConnectionProfilesProperties; the two lists are cleared for each prefs file read,
     * while the runtime names keep their values across processes and instances in the same JVM.
     */
    static String currentRuntime = "";
    static String listenerslist = "";
    static String currentRuntimeconnector = "";
    static String connectorslist = "";
    static boolean isFilebased = false;
    /**
     * Set to true by writeConnectionProfilesFiles; callers reset it before each lookup and read it
     * afterwards to learn whether the profile was found and written.
     */
    static boolean islocal = false;
    /**
     * Absolute paths of every file in the current process's temp copy; filled by
     * listFilesAndFilesSubDirectories, read by zipDirectory, and cleared after each process.
     */
    List<String> filesListInDir = new ArrayList<String>();
    
    /**
     * Cached paths of the file-based repositories named in the profile XML. It is filled on first
     * need and cleared by deleteXMLfile, so within one run every process reuses the first list
     * read.
     */
    static List<String> fileRepositoryPath = new ArrayList<String>();
    /**
     * Names that readXMLContentToProperties found and wrote; it is cleared per process and again
     * before connectors, and removeAll on it leaves the names that were not found.
     */
    List<String> connectionProfileList = new ArrayList<String>();
    /**
     * Set by getFinalListenersList and getFinalConnectorList when at least one profile in the
     * prefs matched the requested profile name.
     */
    boolean profilematch = false;
    boolean profilematchconnector = false;
    
    
    private ConvertVpkgParameters params;
    private String connectionProfileRepo;
    
    /**
     * Used only in createPackage to turn the workspace profile store into ServerProfiles.xml.
     */
    ConvertCPProfilesToXML cptoxml = new ConvertCPProfilesToXML();

    /**
     * Only stores the parameters; nothing is read until createPackage runs.
     */
    public ConvertVPKG(ConvertVpkgParameters params) {
        this.params = params;
    }

    /**
     * Runs one packaging pass. It resolves the source, output and profile repository, creates the
     * output and temp folders, packages the processes, and in every case removes the temp folder
     * and ServerProfiles.xml at the end. Errors inside the packaging step are printed and not
     * rethrown.
     */
    public void createPackage() throws Exception {
    	File tempFile = new File(tempPath);
    	String[] processNames = null;
        studioWorkspace = this.params.getSource();
        // With no source given, the working directory is used as the workspace.
        if(studioWorkspace == null || studioWorkspace.isEmpty())
        	studioWorkspace = System.getProperty("user.dir");
        outputPath = this.params.getDestination();
        if(this.params.getProfileName()!=null)
        	profileName = this.params.getProfileName();
        this.processName = this.params.getProcessName();
        connectionProfileRepo = this.params.getFileRepo();
        
        List<File> processFileList = new ArrayList<File>(); 
        // A comma list such as "Orders, Billing" becomes the files Orders and Billing after
        // trimming; only their last name segment is used later, resolved under the workspace.
        if(processName!=null){
        	if(processName.contains(",")){
        		processNames = processName.split(",");
        	}else{
        		processNames = new String[1];
        		processNames[0] = processName;
        	}
          for(int filecount=0;filecount<processNames.length;filecount++){
          	  processFileList.add(new File(processNames[filecount].trim()));
               // Only the separators are printed, one fewer than the number of names.
               if(filecount<processNames.length-1){
                  System.out.print(",");
               }
          }
        }
        File studiopath = new File(studioWorkspace);
        // Returns before any output or temp folder is created.
        if(!studiopath.exists()){
        	System.out.println("Invalid source path...");
        	return;
        }
        // Creates the output folder together with any missing parent folders.
        Files.createDirectories(Paths.get(outputPath));
        System.out.println("Creation of viaduct deployment package is in progress...");
        // A null or "default" repository both point to the workspace's own profile store.
        // decryptConnectorProfiles is given that path and the name ServerProfiles.xml, which
        // copyFilesToVPKG then parses as the default profile source.
        if(connectionProfileRepo==null){
        	connectionProfileRepo = studiopath.getAbsolutePath()+DEFAULT_CONNECTION_REPO;
        	cptoxml.decryptConnectorProfiles(connectionProfileRepo ,xmlServerProfiles);
        }else if(connectionProfileRepo.equalsIgnoreCase("default")){
        	connectionProfileRepo = studiopath.getAbsolutePath()+DEFAULT_CONNECTION_REPO;
        	cptoxml.decryptConnectorProfiles(connectionProfileRepo ,xmlServerProfiles);
        } 
        try{       	
        	Files.createDirectories(Paths.get(tempPath));
        	// By now a null or "default" repository has been replaced by a path, so this holds for
        	// every run; the file is copied only if it is a regular, non-link file.
        	if(connectionProfileRepo!=null && !connectionProfileRepo.equalsIgnoreCase("default")){
        		copyLocalcpToDeployTemp(connectionProfileRepo,new File(tempPath));
   
        	}
        	
        	copyFilesToVPKG(studioWorkspace,xmlServerProfiles,outputPath, processFileList);
          	
          	// The temp folder is deleted here and again in finally, so it is also removed when
          	// packaging throws.
          	Utils.deleteFolder(tempFile);
            
        }catch(Exception e){
        	System.out.println(e.getMessage());
        }finally{
        	Utils.deleteFolder(tempFile);
        	// Removing ServerProfiles.xml and clearing the repository cache keeps a later run in
        	// the same JVM from reusing this run's profile data.
        	deleteXMLfile();
        }

    }
   
    /**
     * Walks the folder depth first and appends every file path to filesListInDir, which
     * zipDirectory then reads. The caller must clear that list between processes and pass
     * zipDirectory the same folder. When a profile name is set, the prefs file in the temp copy is
     * rewritten before it is listed, so only the packaged copy changes.
     */
    public void listFilesAndFilesSubDirectories(String ProcessName, String directoryName, String zipDirName) {
    	File directory = new File(directoryName);
    	
    	// get all the files from a directory
    	File[] fList = directory.listFiles();
    	for (File file : fList) {
	    	if (file.isFile()) {
	    		if(file.getAbsolutePath().contains(PRODUCT_PROCESS_FILE_NAME) && !profileName.isEmpty()){
	    			reWriteProfileName(file.getAbsolutePath());
	    		}
	    		filesListInDir.add(file.getAbsolutePath());
	    	} else if (file.isDirectory()) {
	    		listFilesAndFilesSubDirectories(ProcessName, file.getAbsolutePath(), zipDirName);
	    	}
    	}
    }
    
    /**
     * Rebuilds the whole file line by line, replacing the deploy.profiles line so the packaged
     * prefs name only the selected profile, and writes it back over the same file. Lines are
     * rejoined with "\n" whatever their original endings were.
     */
    public void reWriteProfileName(String path){
    		FileReader fileReader = null;
    		BufferedReader bufferedReader = null;
		       String line = null;
		       String text = null;
		       File file = new File(path);
		       if(file!=null){
		         try {
		            fileReader = new FileReader(file);
		            bufferedReader = new BufferedReader(fileReader);
		            while( (line = bufferedReader.readLine()) != null) {
		           	 // With profile prod, the line deploy.profiles=,dev,prod becomes
		           	 // deploy.profiles=,prod; keys such as deploy.profiles.listeners.dev do not
		           	 // contain "deploy.profiles=" and are kept as they are.
		           	 if(line.contains("deploy.profiles=")){
		           		 line = line.replaceAll(line, "deploy.profiles=,"+profileName);
		           	 }
		            	if(text ==null || text.isEmpty()){
		            		text = line+"\n";
		            	}else{
		            		text=text+line+"\n";
		            	}
		            }
		            bufferedReader.close();
		            // Opened without append, so the file is truncated before the rebuilt text is
		            // written.
		            FileWriter fileWriter = new FileWriter(file, false);
		            if(!text.isEmpty()){
		            	fileWriter.write(text);
	            	}
	            	fileWriter.close();
		         }catch(Exception e){
		        		 e.printStackTrace();
		    	 	 }
		        }
   }


    /**
     * Packages each candidate process and writes the two deploy scripts. Per process the order is:
     * copy to temp, read the prefs, resolve listeners and then connectors, list and zip the temp
     * copy, write the properties template and XML profile file, append script lines, and delete
     * the temp copy. Any unresolved profile skips the process with a message.
     */
    public void copyFilesToVPKG(String studioWorkspace, String xml,String outputPath,List<File> paramProcessName) throws Exception {
    	
    	List<String> listenerList = new ArrayList<String>();
    	List<String> connectorList = new ArrayList<String>();
    	StringBuilder deployWindowsContents = new StringBuilder();
		StringBuilder deployLinuxContents = new StringBuilder();
    	
        try {
        	// Being non-null, it makes every packaged process add lines to both scripts.
        	instanceValue = "1";
        	// Existing scripts are removed. The script text is gathered in the builders and
        	// written only after the loop.
        	File f = new File(outputPath + File.separator + "deploy.bat");
			f.delete();
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(f);
			} catch (IOException ex) {
			}
		
			File fLinux = new File(outputPath + File.separator
					+ "deploy.sh");
			fLinux.delete();
			FileWriter fileWriterLinux = null;
			try {
				fileWriterLinux = new FileWriter(fLinux);
			} catch (IOException ex) {
			}
		
			deployLinuxContents = Utils.updateHeaderContentInShellScript(deployLinuxContents);
			deployWindowsContents = Utils.updateHeaderContent(deployWindowsContents);
        	
        	// The default profile source for processes that have no custom repository file.
        	serverbasedxmlfile = new File(xmlServerProfiles);
        	
    		File studioDir = new File(studioWorkspace);
    		File[] files = null;
    		FileFilter fileFilter = new FileFilter() {
    			public boolean accept(File file) {
    				return file.isDirectory();
    			}
    		};
    		// With no names given, every subfolder of the workspace is a candidate; otherwise only
    		// the given names are.
    		if(paramProcessName.size()==0)
    		{
    			files = studioDir.listFiles(fileFilter);	
    		}
    		else{
    			files = paramProcessName.toArray(new File[paramProcessName.size()]);	
    		}
    	
    		if (files.length == 0) {
    			System.out.println("Either dir does not exist or is not a directory");
    		} 
    		else {
    			for (int i = 0; i < files.length; i++) {
    				isFilebased = false;
    				File filename = files[i];
    				String ProcessName = filename.getName();
					// Workspace metadata, templates and the temp folder are never packaged.
					if(!".metadata".equals(ProcessName) && !"templates".equals(ProcessName)&& !tempPath.equals(ProcessName)) {
					    connectionProfileList.clear();
					    File projPath = new File(studioWorkspace + File.separator + ProcessName);
        				if(projPath.exists()){  
        					// A project counts as a process only if it holds a file named after
        					// its folder with a .process suffix, e.g. Orders/Orders.process.
        					File processFile = new File(projPath.toString()+ File.separator+projPath.getName()+".process");
        					if(processFile.exists()){
        					try {
		        			    System.out.println("\nPackage : "+ProcessName);	
		        			    // Later steps read and change only this copy; the workspace
		        			    // project is left untouched.
		        			    copyProcessToDeployTemp(projPath,new File(tempPath+File.separator+ProcessName));
		        			    
		        			    File prefsFile = new File(projPath.toString()
		        						+ File.separator + ".settings"
		        						+ File.separator + PRODUCT_PROCESS_FILE_NAME);
		        			    
		        			    // A continue inside this try still runs the finally below, so the
		        			    // temp copy is removed for skipped processes too.
		        			    if(!prefsFile.exists()){
			        		    	System.out.println("Process is not deployed once so skipping this process : "+projPath.getName());
			        		    	continue;
			        		    }
			        		    
			        		    listenerList = getSelectedProjectListeners(prefsFile.getAbsolutePath());
			        		    // Taken before the listeners are resolved and removed from the list below.
			        		    boolean hasListeners = listenerList!=null && listenerList.size() > 0;
			        		    // getFinalListenersList returns this single marker when a profile
			        		    // name was requested but no profile in the prefs matched it.
			        		    if(listenerList != null && (listenerList.size()==1) && (listenerList.get(0).equals("Invalid Profilename"))){
			        		    	System.out.println("Skipping this process due to invalid profilename : "+profileName);
			        		    	continue;
			        		    }
			        		    connectorList = getSelectedConnectors(prefsFile.getAbsolutePath());
			        		    if(connectorList != null && (connectorList.size()==1) && (connectorList.get(0).equals("Invalid Profilename"))){
			        		    	System.out.println("Skipping this process due to invalid profilename : "+profileName);
			        		    	continue;
			        		    }
			        		    if(listenerList==null && connectorList==null){
			        		    	System.out.println("Process is not having any listener or connector, VPKG file not created for : "+projPath.getName());
			        		    	continue;
			        		    }

		    					// A custom repository file may contain {PROCESS_NAME}. For
		    					// example, cp/{PROCESS_NAME}.xml for process Orders becomes
		    					// cp/Orders.xml, looked up first inside the project folder and
		    					// then as given.
		    					if (params.getFileRepo()!=null && !params.getFileRepo().equalsIgnoreCase("default"))
		        				{
		    						String xmlFileName = params.getFileRepo();
		    						if(xmlFileName.contains("{PROCESS_NAME}")){
		    							String pattern = "\\{PROCESS_NAME\\}";
		    							xmlFileName = xmlFileName.replaceAll(pattern, ProcessName);
		    						}
		    							serverbasedxmlfile = new File(projPath.getAbsolutePath()+File.separator+xmlFileName);
			        					if (!serverbasedxmlfile.exists())
			        					{
			        						serverbasedxmlfile = new File(xmlFileName);
			        						if (!serverbasedxmlfile.exists()){
			        							System.out.println("Skipping this process due to connection profile file not found : "+xmlFileName);
			        							continue;
			        						}
			        					}	
		        				}
		    					
		    					// Reading Listener XML file
		    					if(listenerList!=null && listenerList.size() > 0) {
		    					    ListIterator<String> iteratorListener = listenerList.listIterator();
		    					    while (iteratorListener.hasNext()) {
		    						    // Reset per name so that a true value after the lookup
		    						    // means this name was found and written.
		    						    islocal = false;
		    							String profileName = null;
		    							String filebasedRepositoryPath = null;
		    							String connectionProfileName = iteratorListener.next();
		    							// Names holding a path separator are repository-qualified
		    							// and go straight to the repository search.
		    							if(connectionProfileName!=null && !connectionProfileName.contains(File.separator)){
		    								readXMLContentToProperties(tempPath + File.separator,ProcessName, connectionProfileName,LISTENER,serverbasedxmlfile);
		    							}
		    							if(!islocal){
			    							// The repository list is read once from the current
			    							// profile XML and then reused for later names and
			    							// processes.
			    							if(fileRepositoryPath == null || fileRepositoryPath.isEmpty()){
		    									readFileBasedRepositoryPath(serverbasedxmlfile);
			    							}
		    								// The text before the first separator names a
		    								// repository profile, whose file path getProfilePath
		    								// reads from the profile XML.
		    								if(connectionProfileName!=null && connectionProfileName.contains(File.separator)){
		    									profileName = connectionProfileName.substring(0,connectionProfileName.indexOf(File.separator));
		    									filebasedRepositoryPath = getProfilePath(serverbasedxmlfile,profileName);
		    								}
		    								// Only the repository whose path equals that profile's
		    								// path is parsed; when no path was found, none is, and
		    								// the name stays unresolved.
		    								for(String path : fileRepositoryPath){
		    									File file = new File(path);
		    								    if(filebasedRepositoryPath != null && path.equals(filebasedRepositoryPath))
		    										readXMLContentToProperties(tempPath + File.separator,ProcessName, connectionProfileName,LISTENER,file);
		    									if(islocal){
		    										break;
		    									}
		    								}	
		    							}
		    					    }
		    					    // Found names were recorded exactly as given, so what is left
		    					    // here are names that matched nothing.
		    					    listenerList.removeAll(connectionProfileList);
		    					    if(listenerList.size()>0){		    					    
		    					    	System.out.println("Skipping this process due to missing listener profile : "+listenerList);
		    					    	continue;
		    					    }
		    					}
		    					
		    					// Reading Connector XML file
		    					if(connectorList!=null && connectorList.size() > 0) {
		    						// Cleared so that listener names found above cannot hide
		    						// missing connectors.
		    						connectionProfileList.clear();
		    					    ListIterator<String> iteratorConnector = connectorList.listIterator();
		    					    while (iteratorConnector.hasNext()) {
		    					    	String connList = iteratorConnector.next();
		    					    	// An entry may hold several names separated by "|", and
		    					    	// each one is looked up on its own.
		    					    	String[] connListArray = connList.split("[|]");
		    					    	for(int j=0; j<connListArray.length ; j++){
		    					    		islocal = false;
		    					    		readXMLContentToProperties(tempPath + File.separator,ProcessName, connListArray[j],CONNECTOR,serverbasedxmlfile);
			    						
			    							if(!islocal){
			    								if(fileRepositoryPath == null || fileRepositoryPath.isEmpty()){
				    								readFileBasedRepositoryPath(serverbasedxmlfile);
			    								}
			    								// Unlike listeners, connectors try every cached
			    								// repository in order until one yields the profile.
			    								for(String path : fileRepositoryPath){
			    									File file = new File(path);
			    									readXMLContentToProperties(tempPath + File.separator,ProcessName, connListArray[j],CONNECTOR,file);
			    									if(islocal){
			    										break;
			    									}
			    								}
			    							}
		    					    	}
		    					    }
		    					    connectorList.removeAll(connectionProfileList);
		    					    if(connectorList.size()>0){
		    					    	System.out.println("Skipping this process due to missing connector profile : "+connectorList);
		    					    	continue;
		    					    }
		    					}
				        		// The file list must be built before zipping; zipDirectory
				        		// archives only the paths collected here.
				        		listFilesAndFilesSubDirectories(ProcessName,tempPath+File.separator+ProcessName, outputPath+File.separator+ProcessName+".vpkg");
				        		zipDirectory(ProcessName,new File(tempPath+File.separator+ProcessName), outputPath+File.separator+ProcessName+".vpkg");
			        			// Reads the static listener and connector values left by the prefs
			        			// readers for this process, and the profile files still in the
			        			// temp copy.
			        			conProfilePropFileName = createConnectionProfilesProperties(projPath.toString(),outputPath,ProcessName);
			        			// Reset so that a process without listeners does not reuse the
			        			// previous process's XML file name.
			        			dsrFileName = null;
			        			if(hasListeners) {
		    						dsrFileName = createDSRConnectionProfile(tempPath+File.separator+ProcessName,ProcessName);
		    					}
			        			
			        			if(instanceValue != null){
			        				deployLinuxContents = Utils.writeDeployScriptForLinux(deployLinuxContents, ProcessName+".vpkg", dsrFileName, conProfilePropFileName,instanceValue);
			        				deployWindowsContents = Utils.writeDeployScript(deployWindowsContents, ProcessName+".vpkg", dsrFileName, conProfilePropFileName,instanceValue);
			        			}		
			        			
			        			filesListInDir.clear();
				        		System.out.println("VPKG file created for : "+ProcessName);
			        			
			        		} finally {
		    		 		    // Runs only after the properties and XML files have been built
		    		 		    // from the temp copy, which they both read.
		    		 		    Utils.deleteFolder(new File(tempPath+File.separator+ProcessName));
		    			    }
		        		}else{
		        			System.out.println("Invalid process : "+ProcessName);
		        		}
        				}else{
        					System.out.println("Invalid process : "+ProcessName);
        				}
    				}
    			}
    		}
    		// ENDLOCAL is appended once, after all process lines, before both scripts are written.
    		deployWindowsContents.append("ENDLOCAL").append("\n\r");
			fileWriter.write(deployWindowsContents.toString());
			fileWriter.close();
			fileWriterLinux.write(deployLinuxContents.toString());
			fileWriterLinux.close();
    		
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	    
    /**
     * Writes every path in filesListInDir into a zip at zipDirName under the folder name
     * processName. For example, with dir .deploytemp/Orders, the file .../Orders/.settings/x.prefs
     * becomes the entry Orders/.settings/x.prefs. A last entry, processName/filelist, lists every
     * entry name on its own line.
     */
    private void zipDirectory( String processName, File dir, String zipDirName) {
        String fileListEntryName = processName+"/"+ "filelist";
        String fileList = "";
        try {
            FileOutputStream fos = new FileOutputStream(zipDirName);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for (String filePath : filesListInDir) {
                // The substring works only because every listed path starts with dir's absolute
                // path plus a separator.
                String zipFileEntryName = processName+"/"+filePath.substring(dir.getAbsolutePath().length() + 1, filePath.length());
                zipFileEntryName = Utils.convert(zipFileEntryName, "\\", "/");
                ZipEntry ze = new ZipEntry(zipFileEntryName);
                fileList =fileList + ze.toString()+"\n";
                zos.putNextEntry(ze);
                
                FileInputStream fis = new FileInputStream(filePath);
                // Copies each file in 1 KB chunks; read returns -1 at end of file, which ends the
                // loop.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                fis.close();
            }
            zos.putNextEntry(new ZipEntry(fileListEntryName));
        	// The list is encoded in the platform default charset.
        	zos.write(fileList.getBytes());
        	// Closing the zip stream finishes the archive, so it must happen before the file
        	// stream is closed.
        	zos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies a single regular file into the destination folder under its own name, replacing any
     * older copy; folders, links and missing paths are ignored.
     */
    private void copyLocalcpToDeployTemp(String source,File destination) throws IOException {
    	Path path = Paths.get(source);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
        	Path target = Paths.get(destination.getPath()+File.separator+path.getFileName());
        	Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
       }
    }
    
    /**
     * Copies a file or folder tree. The name checks are applied at every level, so nested entries
     * named .metadata, templates or .deploytemp are also left out, as is any entry whose name
     * matches a file in the working directory.
     */
    private void copyProcessToDeployTemp(File sourceProcess, File destinationProcess) throws IOException {
		String srcProcesName = sourceProcess.toString();
		String wsMetadataFolder = srcProcesName.substring(srcProcesName.lastIndexOf(File.separator)+1);
		
		if (sourceProcess.exists() && !".metadata".equals(wsMetadataFolder) && !"templates".equals(wsMetadataFolder) && !tempPath.equals(wsMetadataFolder) && !new File(wsMetadataFolder).isFile()) {
			
			if (sourceProcess.isDirectory()) {
				if (!destinationProcess.exists()) {
					// mkdir creates one level only; the parent already exists because copying goes
					// top down and createPackage makes the temp root.
					destinationProcess.mkdir();
				}
				String files[] = sourceProcess.list();
				for (String file : files) {
					File srcProcFile = new File(sourceProcess, file);
					File destProcFile = new File(destinationProcess, file);

					copyProcessToDeployTemp(srcProcFile, destProcFile);
				}
			} else {
				Files.copy(sourceProcess.toPath(),destinationProcess.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        }
		}
	}
	
    
    
    /**
     * Removes ServerProfiles.xml from the working directory and empties the repository path cache.
     */
    protected static void deleteXMLfile() {
    	File spXMLFiles = new File(xmlServerProfiles);
    	if(spXMLFiles.exists()){
    		spXMLFiles.delete();
    	}
    	if(fileRepositoryPath!=null && !fileRepositoryPath.isEmpty())
    		fileRepositoryPath.clear();
	}
    
    /**
     * Joins the fourth and fifth dot-separated parts of a provider ID into a file suffix. For
     * example, com.bf.connectionprofile.jdbc.connector.connectionProfile gives jdbcconnector. The
     * ID needs at least five parts, and a null ID gives null.
     */
    private static String getConectionProfileFileExtension(String connectorProviderID) {
    	String connectionProfileFileExtension = null;
    	String[] connProviderIDSplitted = null;
       	if (connectorProviderID != null) {
            connProviderIDSplitted = connectorProviderID.split("[.]");
            connectionProfileFileExtension = connProviderIDSplitted[3].trim()
                    + connProviderIDSplitted[4].trim();
        }
		return connectionProfileFileExtension;
	}
    
    /**
     * Turns the prefs map into the listener names for the selected profiles. With
     * deploy.profiles=,dev,prod and no profile name, both profiles match. A value
     * deploy.profiles.listeners.dev=,L1,L2 yields L1 and L2 after the leading comma is dropped. A
     * requested profile that is absent gives the single marker "Invalid Profilename", and a
     * missing deploy.profiles gives an empty list.
     */
    private List<String> getFinalListenersList(Map<String, String> listenermap) {
    	String listenerKey = null;
        String profileValue = null;
        String[] profileArray = null;
    	List<String> listenerList = new ArrayList<String>();
        String listenerName = null;
        profilematch = false;
        if(listenermap.size() > 0)
        {
        	if(listenermap.get("deploy.profiles")!=null){
        		profileValue = listenermap.get("deploy.profiles").trim();
        	}
			if (profileValue != null) {
				// A leading comma is dropped first, since split would otherwise yield an empty
				// first profile.
				if(profileValue.charAt(0) == ','){
					profileValue = profileValue.substring(1,profileValue.length());
				}
				profileArray = profileValue.split(",");
				for (String profile : profileArray) {
					if (profile != null && profile != "") {
						listenerKey = "deploy.profiles.listeners."+profile;
						listenerKey = listenerKey.trim();
					}
					
					// An empty profileName selects every listed profile; otherwise only the equal
					// one.
					if(profileName != null && (profileName.isEmpty() || profile.equals(profileName))){
						profilematch = true;
						listenerName = listenermap.get(listenerKey);
						
						if (listenerName != null) {
		                    		// Values with and without a leading comma are split on commas
		                    		// the same way; a value without a comma becomes a single name.
		                    		if(listenerName.charAt(0) == ','){
		                    			listenerName = listenerName.substring(1,listenerName.length());
		                    			if(listenerName.contains(",")){
		                    				String[] lArray = listenerName.split(",");
		                    				if(lArray!=null && lArray.length>=0){
		                    					for(String lName : lArray){
		                    						listenerList.add(lName);
		                    					}
		                    				}
		                    			}else{
		                    				listenerList.add(listenerName);
		                    			}
		                    		}else if(listenerName.contains(",") && listenerName.charAt(0) != ','){
		                    			String[] lArray = listenerName.split(",");
	                    				if(lArray!=null && lArray.length>=0){
	                    					for(String lName : lArray){
	                    						listenerList.add(lName);
	                    					}
	                    				}
		                    		}else{
		                    			listenerList.add(listenerName);
		                    		}
						}
                    		}
				}
				
				if(!profilematch){
					listenerList.add("Invalid Profilename");
					return listenerList;
				}
			}         	
        }
    	return listenerList;
	}
    
    	/**
    	 * Reads the prefs file into a key-to-value map for getFinalListenersList and sets the
    	 * static currentRuntime and listenerslist fields. Lines are handled in file order, so
    	 * deploy.profiles must come before the listener keys for them to match. A missing file is
    	 * printed and gives an empty list.
    	 */
    	private List<String> getListenerList(String file) throws IOException {
    		FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        List<String> lines = new ArrayList<String>(); 
        String line = null;
        String[] splitArray = null;
        Map<String,String> listenermap = new HashMap<String,String>();
        List<String> listenerList = new ArrayList<String>();
        // Cleared per prefs file; currentRuntime is not, so a file without deploy.profiles keeps
        // the previous runtime.
        listenerslist = "";

     		if(file!=null){
     			try {
     			    
     			    fileReader = new FileReader(file);
     			    bufferedReader = new BufferedReader(fileReader);
     			    while( (line = bufferedReader.readLine()) != null) {
     	               lines.add(line);
     			    }
     			    if(!lines.isEmpty()){
     	               for(String singleLine: lines){
     			        if(singleLine !=null){
     			        	// Only the text between the first and second "=" becomes the value,
     			        	// and lines without a value are skipped.
     			        	splitArray = singleLine.split("=");
     			        	if(splitArray.length>1){
     			        	  listenermap.put(splitArray[0], splitArray[1]);
     			              if(splitArray[0].equals("deploy.profiles")){
     			              	if(splitArray[1].startsWith(",")){
     			                   splitArray[1] = splitArray[1].substring(1); 
     			                }
     			              	// With several profiles and a requested name, the runtime is that
     			              	// name, or unchanged if it is absent. With no name, it is the
     			              	// whole list, e.g. "dev,prod"; a single profile becomes the
     			              	// runtime as it is.
     			              	if(splitArray[1].contains(",")){
     			                	String[] array = splitArray[1].split(",");
     			                	if(profileName != null && !profileName.isEmpty()){
     			                		for(int i=0 ;i < array.length ;i++) {
     			                	    	if(!"".equals(array[i])) {
     			                	    		if(profileName.equals(array[i])){
     			                	    			currentRuntime = array[i];
     			                	    		}
     			                	    	}	
     			                	    }
     			                	}else
     			                		currentRuntime = splitArray[1];
     			              	}else
     			                	currentRuntime = splitArray[1];
     			              }
     			              // The profile is the text after the last dot of the key. With
     			              // runtime "dev,prod", deploy.profiles.listeners.dev=,L1 then
     			              // deploy.profiles.listeners.prod=,L2 leave listenerslist as
     			              // ",L1,,L2", whose empty parts createConnectionProfilesProperties
     			              // skips.
     			              if(splitArray[0].contains("deploy.profiles.listeners")){
     			            	  String currentlistenername="";
     			            	  if(splitArray[0].lastIndexOf(".") != -1) {
     			            		  currentlistenername = splitArray[0].substring(splitArray[0].lastIndexOf(".")+1,splitArray[0].length()); 			            		  
     			            		  if(currentRuntime.contains(",")){
     			            			  String[] runtimenames =  currentRuntime.split(",");
     			            			     for(int i=0;i<runtimenames.length;i++){
     			            			    	 if(runtimenames[i].equals(currentlistenername)) {
     			            			    		 if(listenerslist.equals("")){
     			            			    			listenerslist = splitArray[1];
     			            			    		 }else{
     			            			    			listenerslist = listenerslist+","+splitArray[1];
     			            			    		 }
     			            			    	 }
     			            			     }
     			            		  } else {
     			            			 if(currentRuntime.equals(currentlistenername)){   			            		   
     			            				 listenerslist = splitArray[1];
     			            			 }
     			            		  }
     			            	  }
     			              }
     			            }
     			         }
     	            }
     			}
     		} catch(FileNotFoundException e) {
     		    e.printStackTrace();  
     		}
     		listenerList = getFinalListenersList(listenermap);
     	}
        if(fileReader !=null){
        	fileReader.close();
        }
        return listenerList;
    }

	/**
	 * Returns null when the prefs file does not exist; otherwise the list from getListenerList,
	 * which may be empty or the invalid-name marker.
	 */
	private List<String> getSelectedProjectListeners(String projectProcessFilePath) throws IOException {
        List<String> listenerList = new ArrayList<String>();
        
        File file = new File(projectProcessFilePath);
        if(file.exists()){
        	listenerList = getListenerList(projectProcessFilePath.trim());
        }else{
        	listenerList = null;
        }
        return listenerList;
    }
    
    /**
     * Like getFinalListenersList, but connector values are "|"-separated groups and the second
     * comma field of each group is the name. For example, ",C1|,C2" yields C1 and C2. A requested
     * profile that is absent gives the single "Invalid Profilename" marker.
     */
    private List<String> getFinalConnectorList(Map<String, String> connectorMap) {
    	String connectorKey = null;
        String profileValue = null;
        String[] profileArray = null;
    	List<String> connectorList = new ArrayList<String>();
        String content = null;
        profilematchconnector = false;
        if(connectorMap.size() > 0)
        {
        	if(connectorMap.get("deploy.profiles")!=null){
        		profileValue = connectorMap.get("deploy.profiles").trim();
        	}
			if (profileValue != null) {
				if(profileValue.charAt(0) == ','){
					profileValue = profileValue.substring(1,profileValue.length());
				}
				profileArray = profileValue.split(",");
				for (String profile : profileArray) {
					if (profile != null && profile != "") {
						connectorKey = "deploy.profiles.connector."+profile;
						connectorKey = connectorKey.trim();
					} 
					if(profileName != null && (profileName.isEmpty() || profile.equals(profileName))){
						content = connectorMap.get(connectorKey);
						profilematchconnector = true;
						if(content!=null){
							String[] parts = content.split("\\|");
							for (String string : parts) {
								String[] innerParts = string.split(",");
								connectorList.add(innerParts[1]);
							}
						}
                    }
				}
				if(!profilematchconnector){
					connectorList.add("Invalid Profilename");
					return connectorList;
				}
			}           	
       }
       return connectorList;
	}
 
    
    /**
     * Mirrors getListenerList for connector keys, setting currentRuntimeconnector and the raw
     * connectorslist value that createConnectionProfilesProperties splits. The same file-order
     * rule applies.
     */
    private List<String> getConnectorList(String file) throws IOException {
    	FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String line = null;
        List<String> lines = new ArrayList<String>();
        String[] splitArray = null;
        Map<String,String> connectorMap = new HashMap<String,String>();
        List<String> connectorList = new ArrayList<String>();
        // Cleared per prefs file; currentRuntimeconnector keeps its value when deploy.profiles is
        // absent.
        connectorslist = "";
    		if(file!=null){
    			try {
    			    fileReader = new FileReader(file);
    			    bufferedReader = new BufferedReader(fileReader);
    			    while( (line = bufferedReader.readLine()) != null) {
    	                lines.add(line);
    			    }
    			    if(!lines.isEmpty()){
    	              for(String singleLine: lines){
    			        if(singleLine !=null){
    			        	splitArray = singleLine.split("=");
    			        	if(splitArray.length>1){
    			        	  connectorMap.put(splitArray[0], splitArray[1]);
    			              if(splitArray[0].equals("deploy.profiles")){
    			              	if(splitArray[1].startsWith(",")){
    			                   splitArray[1] = splitArray[1].substring(1); 
    			                }
    			              	if(splitArray[1].contains(",")){
    			                	String[] array = splitArray[1].split(",");
    			                	if(profileName != null && !profileName.isEmpty()){
    			                		for(int i=0 ;i < array.length ;i++) {
    		                	    		if(!"".equals(array[i])){
    		                	    			if(profileName.equals(array[i])){
    		                	    				currentRuntimeconnector = array[i];
    		                	    			}
    		                	    		}
    			                	    }
    			                	}else{
    			                	  currentRuntimeconnector = splitArray[1];
    			                	}
    			              	}else{   			              		
    			                  currentRuntimeconnector = splitArray[1];
    			              	}
    			              }
    			              // Any key containing deploy.profiles.connector counts, and the
    			              // profile is taken after its last dot.
    			              if(splitArray[0].contains("deploy.profiles.connector")){
    			            	  String currentconnectorname="";
    			            	  if(splitArray[0].lastIndexOf(".") != -1) {
    			            		  currentconnectorname = splitArray[0].substring(splitArray[0].lastIndexOf(".")+1,splitArray[0].length()); 			            		  
    			            		  if(currentRuntimeconnector.contains(",")){
    			            			  String[] runtimenames =  currentRuntimeconnector.split(",");
    			            			     for(int i=0;i<runtimenames.length;i++){
    			            			    	 if(runtimenames[i].equals(currentconnectorname)) {
    			            			    		 if(connectorslist.equals("")){
    			            			    			connectorslist = splitArray[1];
    			            			    		 }else{
    			            			    			connectorslist = connectorslist+","+splitArray[1];
    			            			    		 }
    			            			    	 }
    			            			     }
    			            		  } else {
    			            			 if(currentRuntimeconnector.equals(currentconnectorname)){   			            		   
    			            				 connectorslist = splitArray[1];
    			            			 }
    			            		  }   			            		  
    			            	  }
    			              }
    			            }
    			         }
    	            }
    			}
    		} catch(FileNotFoundException e) {
    			e.printStackTrace();
    		}    	
    	connectorList = getFinalConnectorList(connectorMap);
    	}
        if(fileReader !=null){
        	fileReader.close();
        }
        return connectorList;
	}

	/**
	 * Returns null when the prefs file does not exist, otherwise getConnectorList's result.
	 */
	private List<String> getSelectedConnectors(String projectProcessFilePath) throws IOException {
        List<String> connectorList = new ArrayList<String>();
        
        File file = new File(projectProcessFilePath);
        if(file.exists()){
        	connectorList = getConnectorList(projectProcessFilePath.trim());
        }else{
        	connectorList = null;
        }
        return connectorList;
	}
	
	/**
	 * Replaces the cached repository list with the file-name property of every profile in the XML
	 * whose provider ID marks a file-based repository, in document order. Parse failures propagate
	 * to the caller.
	 */
	private void readFileBasedRepositoryPath(File file) throws ParserConfigurationException, SAXException, IOException {
    	NodeList classNodeList = null;
        NodeList propertyNodeList = null;
        
        fileRepositoryPath = new ArrayList<String>();
        
		db=dbf.newDocumentBuilder();
		Document xml = db.parse(file);
		classNodeList = xml.getElementsByTagName(CHILDNAME);
		if (classNodeList != null && classNodeList.getLength() > 0) {
			for (int i = 0; i < classNodeList.getLength(); i++) {
				Element profileElement = (Element) classNodeList.item(i);
				if (FILE_REPOSITORY_PROVIDERID.equals(profileElement.getAttribute(PROVIDERID))) {
					propertyNodeList = profileElement.getElementsByTagName(BASEPROPERTIESTAG);
					for (int j = 0; j < propertyNodeList.getLength(); j++) {
						Element baseElement = (Element) propertyNodeList.item(j);
						NodeList propertyList = baseElement.getElementsByTagName(PROPERTYTAG);
						for (int propertyIndex = 0; propertyIndex < propertyList.getLength(); propertyIndex++) {
							Element propParentElement = (Element) propertyList.item(propertyIndex);
							String propName = propParentElement.getAttribute(PROPERTYNAMEATTR);
							String propValue = propParentElement.getAttribute(PROPERTYVALUEATTR);
							if (propName.equals(FILE_REPOSITORY_NAME)) {
								fileRepositoryPath.add(propValue);
			                }
						}
					}
				}
			}
		}
    }
    
    /**
     * Looks up a profile by name in one XML file and, when found, writes its properties to a file
     * in the temp process folder. It records the name in connectionProfileList and sets islocal
     * through writeConnectionProfilesFiles. A name with a path separator is matched on the text
     * starting two characters after the separator, but is recorded as given.
     */
    private void readXMLContentToProperties(String studioWorkSpacePath, String ProcessName, String ConnectionProfilesName, String connProfType, File file) throws SAXException, IOException {
    	File connProfFile = null;
    	NodeList classNodeList = null;
        NodeList propertyNodeList = null;
        NodeList referenceNodeList = null;
        NodeList childBasePropertyNodeList = null;
        String connectionProfileFileName = null;
        String connectionProfileExtension = null;
        String connectionProviderID = null;
        Map<String,String> listenerProperties = new HashMap<String,String>();     
        
        try {
	        	db=dbf.newDocumentBuilder();
	    		Document xml = db.parse(file);
	    		classNodeList = xml.getElementsByTagName(CHILDNAME);
	    		String selectedProfileName = ConnectionProfilesName;
				if (ConnectionProfilesName != null && ConnectionProfilesName.contains(File.separator)){
					 ConnectionProfilesName = ConnectionProfilesName.substring(ConnectionProfilesName.indexOf(File.separator)+2,ConnectionProfilesName.length());
				}
				if (classNodeList != null && classNodeList.getLength() > 0) {
	    			for (int i = 0; i < classNodeList.getLength(); i++) {
						Element profileElement = (Element) classNodeList.item(i);
						// Every element with the name is handled, and properties gathered from
						// earlier matches in this call stay in the map.
						if (ConnectionProfilesName.equals(profileElement.getAttribute(PROFILENAME))) {
							connectionProfileList.add(selectedProfileName);
			                connectionProviderID = profileElement.getAttribute(PROVIDERID);
			                propertyNodeList = profileElement.getElementsByTagName(BASEPROPERTIESTAG);
			                
			                for (int j = 0; j < propertyNodeList.getLength(); j++) {
				                Element baseElement = (Element) propertyNodeList.item(j);
				                NodeList propertyList = baseElement.getElementsByTagName(PROPERTYTAG);	
					                for (int propertyIndex = 0; propertyIndex < propertyList.getLength(); propertyIndex++) {
					                	Element propParentElement = (Element) propertyList.item(propertyIndex);
					                	String propName = propParentElement.getAttribute(PROPERTYNAMEATTR);
					                	String propValue = propParentElement.getAttribute(PROPERTYVALUEATTR);
											
										// A reference property pulls in all properties of the
										// named profile at this point, so properties of the main
										// profile that come later override referenced ones with
										// the same name.
										listenerProperties.put(propName, propValue);
											
										if(LISTENER_PROFILE_REFERENCE.equals(propName) || CONNECTOR_PROFILE_REFERENCE.equals(propName)){						
							
											if(!"".equals(propValue)){							
												referenceNodeList = xml.getElementsByTagName(CHILDNAME);
												if (referenceNodeList != null && referenceNodeList.getLength() > 0) {
													for (int refNodeCount = 0; refNodeCount < referenceNodeList.getLength(); refNodeCount++) {
														Element subdocument = (Element) referenceNodeList.item(refNodeCount);
														if (propValue.equals(subdocument.getAttribute(PROFILENAME))) {
															childBasePropertyNodeList = subdocument.getElementsByTagName(BASEPROPERTIESTAG);
															for (int basePropCount = 0; basePropCount < childBasePropertyNodeList.getLength(); basePropCount++) {
																Element propElement = (Element) childBasePropertyNodeList.item(basePropCount);
																NodeList childPropertyList = propElement.getElementsByTagName(PROPERTYTAG);
																for (int childPropCount = 0; childPropCount < childPropertyList.getLength(); childPropCount++) {
																	Element childPropElement = (Element) childPropertyList.item(childPropCount);
																	String childPropName = childPropElement.getAttribute(PROPERTYNAMEATTR);
																	String childPropValue = childPropElement.getAttribute(PROPERTYVALUEATTR);		
																	listenerProperties.put(childPropName, childPropValue);
																}
															}
														}
													}
												}
											}
										}
									}
				                // For a jdbc connector profile C1 in process Orders, the file is
				                // .deploytemp/Orders/C1.jdbcconnector; for listener L1 it is
				                // .deploytemp/Orders/Orders_L1.jdbclistener.
				                connectionProfileExtension = getConectionProfileFileExtension(connectionProviderID);
								if (LISTENER.equals(connProfType)) {
									// Listener files also keep the profile's own name and the
									// process name; writeConnectionProfileToXML later reads the
									// name back from the file.
									listenerProperties.put(PROFILENAME,profileElement.getAttribute(PROFILENAME));
			                    	listenerProperties.put(LISTENER_PROCESS_NAME, ProcessName);
			                    	connectionProfileFileName = studioWorkSpacePath + File.separator + ProcessName + File.separator + ProcessName + "_" + ConnectionProfilesName + "." + connectionProfileExtension;
								} else {
									connectionProfileFileName = studioWorkSpacePath + File.separator + ProcessName + File.separator + ConnectionProfilesName + "." + connectionProfileExtension;
								}
								connProfFile = new File(connectionProfileFileName);
								if(!connProfFile.exists()){
							    	connProfFile.createNewFile();
								}
				                writeConnectionProfilesFiles(listenerProperties, connProfFile.toString(), connProfType);
	                		}
						}
				    }
	        	}
	        } catch (Exception e) {
	        	// Any failure, including a parse error or a short provider ID, is printed only,
	        	// and islocal stays false so the caller goes on to the repositories.
	        	System.out.println(e.getMessage());
	        } finally {
				connProfFile = null;
				// Cleared in finally so no properties carry over to the next lookup.
				listenerProperties.clear();
			}	
    }
    
    /**
     * Writes the properties in java.util.Properties format, which adds a comment line and a date
     * line, and marks the lookup as found by setting islocal.
     */
    private void writeConnectionProfilesFiles(Map<String, String> data,String connectionProfilesFilelocation, String connProfType)throws IOException {  
    	islocal = true;
    	Properties properties = new Properties();
        properties.putAll(data);
        OutputStream fout = new FileOutputStream(connectionProfilesFilelocation);
        properties.store(fout, "created via createpackage utility");
        if (fout != null) {
			fout.close();
		}
    }
    
       /**
        * Builds <project>_<millis>.properties in the output folder from the profile files in the
        * temp process folder. It keeps the connector files named in connectorslist and the
        * listener files named in listenerslist, and writes every property commented out under
        * banner lines. Returns null and deletes the file when no file matched.
        */
       protected static String createConnectionProfilesProperties(
			String projectPath, String outputPath, String project)
			throws IOException {
		String conProfilePropFileName = null;
		String propertyFilePath = null;
		conProfilePropFileName = project + "_"
				+ System.currentTimeMillis() + ".properties";
		propertyFilePath = outputPath + File.separator
				+ conProfilePropFileName;
		FileWriter fileWriter = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		StringBuilder contents = new StringBuilder();
		try {
		fileWriter = new FileWriter(propertyFilePath);
		} catch (IOException ex) {
		}
		
		contents.append(
				"# Connection Profile Properties for process:" + project)
				.append("\n\r");

		// Reads the temp copy, so it must run before that folder is deleted.
		File directory = new File(tempPath + File.separator + project);
		File[] fList = directory.listFiles();
		List<File> connectorFileList = new ArrayList<File>();
		List<File> listenerFileList = new ArrayList<File>();
		
		boolean isConnectorHeaderUpdated =false;
		boolean islistenerHeaderUpdated =false;
		
		if (fList != null && fList.length > 0) {
			for (File file : fList) {
				if(file.getName().endsWith(CONNECTOR)){
					if(!"".equals(connectorslist) && connectorslist.contains(",")){
						
						// Raw values such as ",C1|,C2|" split into "", "C1|" and "C2|". Each part
						// is cut at its "|" to give C1 and C2, and a file is kept when its name
						// contains one of them.
						String[] connectorslistArray = connectorslist.split(",");
						
						for(String runtimeconnectors : connectorslistArray){
							if(runtimeconnectors.contains("|")){
								if(runtimeconnectors.endsWith("|")){
									runtimeconnectors = runtimeconnectors.substring(0, runtimeconnectors.length()-1);
								}else{
									runtimeconnectors = runtimeconnectors.substring(0, runtimeconnectors.indexOf("|"));
								}
								if(!"".equals(runtimeconnectors) && file.getName().contains(runtimeconnectors)){
									connectorFileList.add(file);
								}
							}	
						}
						
					}else if(!"".equals(connectorslist) && !connectorslist.contains(",")){
						if(file.getName().contains(connectorslist)){
							connectorFileList.add(file);
						}
					}
					
				}else if(file.getName().endsWith(LISTENER)){
					// Listener values such as ",L1,,L2" are split on commas, and a file is kept
					// when its name contains a non-empty part.
					if(!"".equals(listenerslist) && listenerslist.contains(",")){
						
						String[] listenerslistArray = listenerslist.split(",");
						for(String runtimeListeners : listenerslistArray){
							if(!"".equals(runtimeListeners) && file.getName().contains(runtimeListeners)){
								listenerFileList.add(file);
							}
						}
					}else if(!"".equals(listenerslist) && !listenerslist.contains(",")){
						if(file.getName().contains(listenerslist)){
							listenerFileList.add(file);
						}
					}
				}
			}
			
			if(connectorFileList!=null && connectorFileList.size()>0){
				for (File file : connectorFileList) {
					if(!isConnectorHeaderUpdated){
						// The section banner is added before the first connector only; the file
						// header above is written together with the first connector's block.
						contents.append(
								"#########################################################################")
								.append("\n\r");
						contents.append(
								"################ Connector Profile Properties ############################")
								.append("\n\r");
						contents.append(
						"#########################################################################")
						.append("\n\r");
						isConnectorHeaderUpdated = true;
					}
					
					String connectorName = null;
					// The profile name is the file name up to its first dot, e.g. C1 from
					// C1.jdbcconnector.
					if(file.getName().contains(".")){
						String[] connectorArray = file.getName().split("\\.");
						connectorName = connectorArray[0];
					}
					contents.append("#########################################################################").append("\n\r");
					contents.append("########## Connector Profile Name:"+connectorName).append("###############").append("\n\r");
					contents.append("#########################################################################").append("\n\r");
					contents.append("\n\r");
					
					BufferedReader br= null;
					try {
						inputStream = new FileInputStream(file);
						inputStreamReader = new InputStreamReader(inputStream);
						br = new BufferedReader(inputStreamReader);           
						String line = null;
						while ((line = br.readLine()) != null) {
							if(!line.isEmpty()){
								// Each property line is prefixed so it stays commented out:
								// host=db1 in C1.jdbcconnector becomes #C1.host=db1. The date and
								// comment lines from store are prefixed the same way.
								contents.append("#"+connectorName.trim()+"."+line).append("\n\r");
							}
						}
						// Each file's block is written and the builder emptied, so blocks do not
						// repeat.
						fileWriter.write(contents.toString());
						contents.setLength(0);

					} catch (Exception e) {
					} finally {
						br.close();
						inputStreamReader.close();
						inputStream.close();
					}
				}
			}
			
			if(listenerFileList!=null && listenerFileList.size()>0){
				// A fresh builder starts the listener part, so the file header is kept only when a
				// connector block was written first.
				contents = new StringBuilder();
				for (File file : listenerFileList) {
					
					if(!islistenerHeaderUpdated){
						contents.append(
								"#########################################################################")
								.append("\n\r");
						contents.append(
								"################ Listener Profile Properties ############################")
								.append("\n\r");
						contents.append(
						"#########################################################################")
						.append("\n\r");
						islistenerHeaderUpdated=true;
					}
					
					String listenerName = null;
					String[] listenerArray = null;
					if(file.getName().contains(".")){
						listenerArray = file.getName().split("\\.");
						listenerName = listenerArray[0];
						// Listener files are named <project>_<profile>, so the name already starts
						// with that prefix and stays as Orders_L1.
						if(listenerName.contains(project+"_")){
							int lastindex = listenerName.indexOf(project+"_");
							listenerName = listenerName.substring(lastindex,listenerName.length());
						}
					}
								
					contents.append(
							"#########################################################################").append("\n\r");
					contents.append(
							"########### Listener Profile Name:"+listenerName).append("###############").append("\n\r");
					contents.append(
							"#########################################################################").append("\n\r");
					contents.append("\n\r");
							
					BufferedReader br = null;
					try {
						inputStream = new FileInputStream(file);
						inputStreamReader = new InputStreamReader(inputStream);
						br = new BufferedReader(inputStreamReader);
						String line = null;
						while ((line = br.readLine()) != null) {
							if(!line.isEmpty()){
								contents.append("#"+listenerName.trim()+"."+line).append("\n\r");
							}
						}
						fileWriter.write(contents.toString());
						contents.setLength(0);
					} catch (Exception e) {
					} finally {
						br.close();
						inputStreamReader.close();
						inputStream.close();
					}
				}
			}
			fileWriter.close();
		}
		// With no matching file, the empty file created above is removed and null tells the caller
		// to pass no properties file.
		if(listenerFileList.size()==0 && connectorFileList.size()==0){
			File file = new File(propertyFilePath);
        	file.delete();
            return null;
		}
		return conProfilePropFileName;
	}
    
       	/**
       	 * Creates <project>_<millis>.xml in the output folder and fills it from the profile files
       	 * in the given folder through saveConnectionProfile. All exceptions are swallowed, so the
       	 * name is returned even if writing failed.
       	 */
       	protected String createDSRConnectionProfile(String connectionProfilePath, String project) {
		String dsrFileName = null;
		try {
			dsrFileName = project + "_" + System.currentTimeMillis() + ".xml";
			File file = new File(outputPath + File.separator + dsrFileName);
			try {
			file.createNewFile();
			saveConnectionProfile(connectionProfilePath,file, true);
			} catch (IOException ex) {
			}
		} catch (Exception ex){
		}
		return dsrFileName;
	}
    
    private static DocumentBuilder getDocumentBuilder() {
        return getDocumentBuilder(false);
    }

    /**
     * Caches a namespace-aware builder used only to create new documents; a true reset forces a
     * new factory and builder.
     */
    private static DocumentBuilder getDocumentBuilder(boolean reset) {
        if (null == documentBuilder || reset) {

            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);

            try {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }

        return documentBuilder;
    }

    /**
     * Creates and caches one transformer that indents its output by four spaces; later calls reuse
     * it.
     */
    private static Transformer getTransformer() {
        if (null == transformer) {
            transFactory = TransformerFactory.newInstance();
            try {
                transformer = transFactory.newTransformer();
                // indent the output to make it more legible...
                transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
                transformer.setOutputProperty(
                        "{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
        }

        return transformer;
    }
    
	/**
	 * Builds a document with a DataTools.ServerProfiles root, adds one profile element per
	 * connector or listener file in projectPath, and writes it to the file as UTF-8. DOM, IO and
	 * transform errors are printed, not thrown.
	 */
	public void saveConnectionProfile(String projectPath, File file, boolean fileBased) {

		try {
			// Get the document builder
			DocumentBuilder builder = getDocumentBuilder();

			// Create a new document
			Document document = builder.newDocument();

			// Create root element
			Element rootElement = document.createElement(ROOTNAME);
			document.appendChild(rootElement);

			// Create the target file
			file.createNewFile();

			// Create file output stream
			OutputStream out = new FileOutputStream(file);

			Writer writer = null;

			try {
				// Create output writer
				OutputStreamWriter outw = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$

				// Create buffered writer
				writer = new BufferedWriter(outw);

				// Write each connection profile to the XML document
				writeConnectionProfileToXML(document, rootElement, projectPath);

				// Create dom source for transformer
				DOMSource source = new DOMSource(document);

				// Create stream result for transformer
				StreamResult result = new StreamResult(outw);

				// Transform document to XML
				Transformer transformer = getTransformer();
				// The transformer writes straight to the UTF-8 stream writer that the buffered
				// writer wraps.
				transformer.transform(source, result);

				// Close writer
				try {
					// Closing the buffered writer also closes the stream writer and the file
					// stream beneath it.
					writer.close();
					writer = null;
				} catch (IOException e) {
					writer = null;
					throw e;
				}
			} finally {
				if (writer != null) {
					// Close writer
					writer.close();
				}
			}
		}
		catch (DOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} 
	}
    
    /**
     * Adds one profile element for each file whose name ends in connector or listener. The
     * element's name is the text before the first dot, and its provider ID comes from the suffix
     * after it. Each property in the file becomes a property element, and an element whose name
     * equals one already under the root replaces it.
     */
    public static void writeConnectionProfileToXML(Document document, Element rootElement, String projectPath) throws IOException {

    	File directory = new File(projectPath);
    	File[] fileList = directory.listFiles();
    	InputStream inputStream = null;
    	Properties props = null; 
    	if (fileList != null && fileList.length > 0) {
    		
    		List<File> connectionProfileFileList = new ArrayList<File>();
			for (File file : fileList) {
				if(file.getName().endsWith(CONNECTOR) || file.getName().endsWith(LISTENER)){
					
					connectionProfileFileList.add(file);
				}
			}

			Element child = null;
			
	    	// The version attribute is set only when the folder has at least one entry.
	    	rootElement.setAttribute(VERSIONATTR, VERSIONSTR);
			for (int i = 0 ; i< connectionProfileFileList.size() ;i++) {
				
				File connectionProfileFile = connectionProfileFileList.get(i);

				String connectionName = null;
				String connectionFileExtension = null;
				String[] connectionArray = null;

				// For C1.jdbcconnector, the name is C1 and the suffix jdbcconnector, which gives
				// provider ID com.bf.connectionprofile.jdbc.connector.connectionProfile.
				if(connectionProfileFile.getName().contains(".")){
					connectionArray = connectionProfileFile.getName().split("\\.");
					connectionName = connectionArray[0];
					connectionFileExtension = connectionArray[1];
	                // Create the element for this connection profile
	                child = document.createElement(CHILDNAME);
	                child.setAttribute(PROFILENAME, connectionName);
	                child.setAttribute(PROFILEDESC, ""); //$NON-NLS-1$
	                child.setAttribute(PROFILEAUTOCONNECT, LITERAL_NO);
	                
	                
	                if(connectionFileExtension.endsWith(CONNECTOR)){
	                    // Set the provider id
	                    child.setAttribute(PROVIDERID,getConectorproviderID(connectionFileExtension));
	                }else{
                        // Set the provider id
                        child.setAttribute(PROVIDERID,getListenerproviderID(connectionFileExtension));
	                }

	                // Set the id
	                child.setAttribute(PROFILEID, UUID.randomUUID().toString());

	            	inputStream = new FileInputStream(connectionProfileFile);
	               	props = new Properties();
	               	props.load(inputStream);

	            	// Listener files are named <project>_<profile>, so the element takes the
	            	// original profile name stored in the file instead.
	            	if(connectionFileExtension.endsWith(LISTENER)){
        				child.setAttribute(PROFILENAME,props.getProperty(PROFILENAME));
        			}

	        		inputStream.close();
				}

                Element baseProps = document.createElement(BASEPROPERTIESTAG);
                // Properties are enumerated in hash order, so property element order is not fixed.
                for (Enumeration enu = props.propertyNames(); enu.hasMoreElements();) {
                    String key = (String) enu.nextElement();
                    String value = props.getProperty(key);
                    appendPropertyToElement(document, baseProps, key, value);
                }

                child.appendChild(baseProps);
				boolean childFound = false;
				// The node list is live, so a replaced element leaves it and the new child is
				// found in its place.
				NodeList nodes = rootElement.getElementsByTagName(CHILDNAME);
				for (int n = 0; n < nodes.getLength(); n++) {
					Element e = (Element) nodes.item(n);
					if (child.getAttribute(PROFILENAME).equals(e.getAttribute(PROFILENAME))) {
						rootElement.replaceChild(child, e);
						childFound = true;
					}
				}

				if (!childFound) {
					rootElement.appendChild(child);
				}
			}
            
		}
}   
      
    /**
     * Appends one property element carrying the key and value as name and value attributes.
     */
    private static void appendPropertyToElement(Document document, Element parent, String key, String value) {

		// Create property element
		Element propElem = document.createElement(PROPERTYTAG);

		// Set name attribute
		propElem.setAttribute(PROPERTYNAMEATTR, key);

		// Set value attribute
		propElem.setAttribute(PROPERTYVALUEATTR, value);

		// Append to parent element
		parent.appendChild(propElem);
	}

     /**
      * Maps a connector file suffix back to a provider ID. webserviceconnector maps to the
      * webservice2 ID and kafkaconnector to a fixed ID. Any other suffix keeps the text before
      * "connector", e.g. ftpconnector gives
      * com.bf.connectionprofile.ftp.connector.connectionProfile.
      */
     private static String getConectorproviderID(String connectionFileExtension) {
         String providerID = null;
         if("webserviceconnector".equalsIgnoreCase(connectionFileExtension)){
        	 providerID = CONNECTIONPROFILE + "webservice2" + CONNECTIONPROFILE_CONNECTOR;
         }else if("kafkaconnector".equalsIgnoreCase(connectionFileExtension)){
        	 providerID ="com.tordevia.connectionprofile.kafka.connector.connectionProfile" ;
         }else{
             String connectorName = connectionFileExtension.substring(0,
            			connectionFileExtension.indexOf(CONNECTOR));
            	providerID = CONNECTIONPROFILE + connectorName+ CONNECTIONPROFILE_CONNECTOR;
         }
         return providerID;
    }
    
     /**
      * Listener counterpart of getConectorproviderID, e.g. ftplistener gives
      * com.bf.connectionprofile.ftp.listener.connectionProfile.
      */
     private static String getListenerproviderID(String connectionFileExtension) {
         String providerID = null;
         if("webservicelistener".equalsIgnoreCase(connectionFileExtension)){
        	 providerID = CONNECTIONPROFILE + "webservice2" + CONNECTIONPROFILE_LISTENER;
         }else if("kafkalistener".equalsIgnoreCase(connectionFileExtension)){
        	 providerID ="com.tordevia.connectionprofile.kafka.listener.connectionProfile" ;
         }else{
             String listenerName = connectionFileExtension.substring(0,
            			connectionFileExtension.indexOf(LISTENER));
            	providerID = CONNECTIONPROFILE + listenerName+ CONNECTIONPROFILE_LISTENER;
         }
         return providerID;
    }
    
     /**
      * Returns the file-name property of the file-based repository profile with the given name, or
      * null when there is none. If several such profiles or properties match, the last one in
      * document order wins.
      */
     private String getProfilePath(File file,String profileName) throws ParserConfigurationException, SAXException, IOException {
     	NodeList classNodeList = null;
         NodeList propertyNodeList = null;
         String filebasedRepositoryPath = null;
         
		db=dbf.newDocumentBuilder();
		Document xml = db.parse(file);
		classNodeList = xml.getElementsByTagName(CHILDNAME);
		if (classNodeList != null && classNodeList.getLength() > 0) {
			for (int i = 0; i < classNodeList.getLength(); i++) {
				Element profileElement = (Element) classNodeList.item(i);
				if (FILE_REPOSITORY_PROVIDERID.equals(profileElement.getAttribute(PROVIDERID))) {
					if(profileName.equals(profileElement.getAttribute(PROFILENAME))){
						propertyNodeList = profileElement.getElementsByTagName(BASEPROPERTIESTAG);
						for (int j = 0; j < propertyNodeList.getLength(); j++) {
							Element baseElement = (Element) propertyNodeList.item(j);
							NodeList propertyList = baseElement.getElementsByTagName(PROPERTYTAG);
							for (int propertyIndex = 0; propertyIndex < propertyList.getLength(); propertyIndex++) {
								Element propParentElement = (Element) propertyList.item(propertyIndex);
								if (propParentElement.getAttribute(PROPERTYNAMEATTR).equals(FILE_REPOSITORY_NAME)) {
									filebasedRepositoryPath = propParentElement.getAttribute(PROPERTYVALUEATTR);				                
				                }
							}
						}
					}
				}
			}
		}
       return filebasedRepositoryPath;
    }
    
}
