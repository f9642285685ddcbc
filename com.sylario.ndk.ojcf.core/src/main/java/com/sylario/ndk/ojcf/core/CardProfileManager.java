package com.sylario.ndk.ojcf.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>Define a singleton that manages the profiles (contains profile info extracted from a cprofile file
 * in xml format): a profile contains physical information of a card.<br><br>
 * 
 * The relative paths contained in the card profile file are converted into absolute 
 * paths when the profiles are loaded</p>
 * 
 */
public class CardProfileManager {

	private static boolean debug = true; // True : print a trace each time profiles are reloaded - False : No additional traces
	
	private static CardProfileManager instance;	// Single instance Card Profile Manager
	private HashMap<String, CardProfile> profiles;	// List of card profiles read from .cprofile file
	private HashMap<String, CardProfile> validProfiles; // profiles whose status is not an error
	private String cprofilePath;		// Card profile path
	private long lastModifiedDate; // .cprofile last modified date
	
	  /** The unique status associated with the CardProfileManager. */
    private IStatus status;
    
	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * Constructor
	 */
	private CardProfileManager(){
		profiles = new HashMap<String, CardProfile>();
		validProfiles = new HashMap<String, CardProfile>();
		cprofilePath = "";
		lastModifiedDate = 0;
	}
	
	/**
	 * This method gets the Card Profile Manager single instance.
	 * 
	 * @return the Card Profile Manager single instance.
	 */
	public static CardProfileManager getInstance(){
		// Not synchronized, and no file is read. The manager created here has a null status, so
		// the next getInstance(path) call reloads it.
		if(instance==null){
			instance = new CardProfileManager();
		}
		return instance;
	}

	/**
	 * This method gets the Card Profile Manager single instance.
	 * Can reload the Card Profile manager from a .cprofile
	 * 
	 * @param cprofilePath path of the .cprofile file
	 * @return the Card Profile Manager single instance.
	 */
	public static CardProfileManager getInstance(String cprofilePath) {
		// Equivalent to getInstance(cprofilePath, false), so a reload happens only when isModified
		// or the status asks for one.
		return getInstance(cprofilePath, false);
	}
		/**
		 * This method gets the Card Profile Manager single instance.
		 * Reloads the Card Profile manager from a .cprofile file if the reload is forced, if this path or file
		 * has been modified since last update, or if the last load has no status or failed
		 * 
		 * @param cprofilePath path of the .cprofile file
		 * @param forceReload true to reload the profiles in any case
		 * @return the Card Profile Manager single instance.
		 */
		public synchronized static CardProfileManager getInstance(String cprofilePath, boolean forceReload){
			// On the first call the loaded instance is returned even if the load failed, and its
			// status carries the error.
			if(instance==null){
				instance = new CardProfileManager();
				instance.updateCardProfileManagerProfiles(cprofilePath);
			
			}else{
				// A reload clears and refills this same manager, so callers holding a reference,
				// such as the card profile preference page, see the reloaded profiles and add to
				// the same manager as getInstance(). Short-circuit order matters: when
				// forceReload is true, isModified is not called and its date bookkeeping is
				// skipped. A null or ERROR status forces a reload on every call, so a bad path is
				// retried each time.
				if(forceReload || instance.isModified(cprofilePath) || instance.status == null   ||  instance.status.getSeverity()==IStatus.ERROR ) { // Modified if forced or if new cprofile or if cprofile has been modified
					// addCardProfile reaches the maps through getInstance(), which is this manager.
					instance.updateCardProfileManagerProfiles(cprofilePath);
				}
			}
			return instance;
		}
	
	/**
	 * check if parameter has been modified compare to saved records
	 * 
	 * @param newCProfilePath new profile file path to compare with old
	 * @return true if parameter modified
	 * 		   false if not modified
	 */
	private boolean isModified(String newCProfilePath){
		// test over null or empty string path
		if(newCProfilePath==null || "".equals(newCProfilePath)) return true;
			// is it different 
		else if(!newCProfilePath.equals(this.cprofilePath)) return  true;
			// no profiles yet and the file unchanged
		else if((profiles==null || profiles.isEmpty()) && new File(newCProfilePath).lastModified() == lastModifiedDate) { this.lastModifiedDate = new File(newCProfilePath).lastModified(); return false;}
			// last date different ?
		else if(new File(newCProfilePath).lastModified() != lastModifiedDate) {
				// Records the new date so a second check of the same file reports no change. The
				// caller then reloads the profiles from the file.
				this.lastModifiedDate = new File(newCProfilePath).lastModified();
				System.out.println("reading configuration file ("+new Date()+") because of new modification date.");
				return true;
			}
			// no modification
		else return false;
	}
	
	/**
	 * Update CardProfileManager profiles from cprofile File
	 * 
	 * Set last modifiedDate of the specified file of the CardProfileManager
	 * 
	 * @param cprofilePath path of the .cprofile file
	 */
	private void updateCardProfileManagerProfiles(String cprofilePath){
		Calendar cal = Calendar.getInstance();
		Date beginDate = cal.getTime();
		long st = beginDate.getTime();
		//
		profiles.clear();
		validProfiles.clear();
		this.cprofilePath = cprofilePath;
		// The status is set even on failure. In that case profiles holds only what was added
		// before the error.
		this.setStatus(importCardProfiles(cprofilePath)); 
		// save the cprofile last modified file date
		this.lastModifiedDate = new File(cprofilePath).lastModified();
		//
		cal = Calendar.getInstance();
		beginDate = cal.getTime();
		long st2 = beginDate.getTime();
		// Elapsed wall-clock time. For example, a start of 1000 ms and an end of 1042 ms prints
		// "updated in 42 ms".
		System.out.println("CardProfileManager Profiles updated in "+(st2-st)+ " ms"); 
	}

	/**
	 * Import the card profiles by reading the cProfilePath file specified (path to the CProfile). 
	 * 
	 * @param cprofilePathTemp path of the .cprofile file
	 * @return the Status of importing card profile action
	 */
	public static IStatus importCardProfiles(String cprofilePathTemp){
		// Check cprofile path value
		IStatus statusPath = getPathStatus(cprofilePathTemp);
		if(statusPath.getSeverity()==Status.ERROR){
			return statusPath;
		}
		//
		if(debug) System.out.println("Reload CardProfileManager: "+cprofilePathTemp);
	    //
		try {
			// A partial failure returns the joined error messages. The profiles that passed their
			// checks stay added to the manager.
			IStatus statusAdded = addCardProfiles(getCardProfilesFromFile(cprofilePathTemp));
			if(statusAdded.getSeverity()==Status.ERROR){
				return statusAdded;
			}
		} catch (SAXException e) {
			SAXException saex = e;
			// A parse error is rewrapped so its message also carries the line and column. For
			// example, "...  Line: 12 Column: 5".
			if (saex instanceof SAXParseException) {
				SAXParseException spex = (SAXParseException) saex;
				saex = new SAXException("" + spex.getMessage() + " Line: "
						+ spex.getLineNumber() + " Column: " + spex.getColumnNumber(), spex
						.getException());
			}
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", "Error Import CardProfiles : "+saex.getMessage(), saex);
		} catch (IOException ioex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", "Error Import CardProfiles : "+ioex.getMessage(), ioex);
		} catch (ParserConfigurationException pcex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", "Error Import CardProfiles : "+pcex.getMessage(), pcex);
		}
		// Also returned when the file holds no profile element at all.
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", Status.OK, "CardProfiles are successfully imported.", null);
	}
	
	/**
	 * Check if the cProfile path information given 
	 * to create a CardProfileManager is valid or not
	 * 
	 * @param cprofilePathTemp path of the .cprofile file
	 * @return the Status contains an error or OK
	 */
	private static Status getPathStatus(String cprofilePathTemp) {

		// CProfileManager
		if (cprofilePathTemp == null || cprofilePathTemp.isEmpty()) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",
					Status.OK, "Card Profile home can not be empty.", null);
		}
		//
		File cpHome = new File(cprofilePathTemp);
		// Existence is checked before the suffix, so a missing file reports "not valid" whatever
		// its name. A directory whose name ends in .cprofile passes both checks.
		if (cpHome.exists() == false) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",
					Status.OK, "Card Profile home is not valid.", null);
		} else {
			// Only the .cprofile and .cprofile_bak suffixes are accepted, and the check is
			// case-sensitive.
			if (!cprofilePathTemp.endsWith(".cprofile") && 
					!cprofilePathTemp.endsWith(".cprofile_bak")) {
				return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",
						Status.OK, "Card Profile home is not valid.", null);
			} else {
				return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",
						"CardProfiles Path is valid.", null);
			}
		}
	}

	
	/**
	 * Return the list of card profiles listed in the .cprofile file.
	 * 
	 * @param cprofilePath path of the cprofile file
	 * @return list of the card profiles
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static Map<String, CardProfile> getCardProfilesFromFile(String cprofilePath) throws ParserConfigurationException, SAXException, IOException {
		// Get XML document
		Document xmlDoc = getXmlDocument(cprofilePath);
		// Create profile
		return getCardProfilesFromXmlDocument(xmlDoc, cprofilePath);
	}
	
	/**
	 * Return an object Document that contains all data from the xml file
	 * 
	 * @param cprofilePath path of the cprofile file
	 * @return xml document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static Document getXmlDocument(String cprofilePath) throws ParserConfigurationException, SAXException, IOException {
		//
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both entity features off, the parser does not load external entity content while
		// reading the file.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse document
		FileInputStream fis = new FileInputStream(cprofilePath);
		Document doc = builder.parse(fis);
		fis.close();
		return doc;
	}

	/**
	 * Return the list of card profiles listed in the Document
	 * in which all relative paths would be transformed into an absolute paths.
	 * 
	 * @param xmlDoc	xml document proceed
	 * @param cprofilePath	path of the CProfile parsed
	 * @return list of the card profiles
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private static Map<String, CardProfile> getCardProfilesFromXmlDocument(Document xmlDoc, String cprofilePath) throws IOException, ParserConfigurationException, SAXException {
		//
		HashMap<String, CardProfile> tempProfiles = new HashMap<String, CardProfile>();
		//
		String cprofilePathParent = new File(cprofilePath).getParent();
		// Get root 
		Element rootNode = xmlDoc.getDocumentElement();
		// Get profiles
		NodeList profiles = rootNode.getElementsByTagName("profile");
		// getElementsByTagName returns every descendant named "profile" in document order, at any
		// depth under the root.
		for (int i = 0; i < profiles.getLength(); i++) {
			// Get one profile
			Node item = profiles.item(i);
			//
			if (item instanceof Element && item.getNodeName().equals("profile")) {
				//
				String profileName= null;
				String profileID = null;
				String profileDescription = null;
				String profileConverterPath = null;
				String profilejcdkPath = null;
				ArrayList<String> classpathArray = null;
				ArrayList<String> exportpathArray = null;
				//
				Element element = (Element) item;
				// Without an id attribute, profileID stays null.
				if (element.hasAttribute("id")) {
					profileID = element.getAttribute("id");
				}
				// Get data profile
				NodeList profile = element.getChildNodes();
				// Child elements that are missing or empty leave their field null. This includes
				// classpathArray and exportpathArray.
				for (int j = 0; j < profile.getLength(); j++) {
					Node child = profile.item(j);
					if (child instanceof Element) {
						// name
						if (child.getNodeName().equals("name") && child.hasChildNodes()) {
							// Only the first child node's value is used, trimmed.
							profileName = child.getChildNodes().item(0).getNodeValue().trim();
						}
						// description
						if (child.getNodeName().equals("description") && child.hasChildNodes()) {
							profileDescription = child.getChildNodes().item(0).getNodeValue().trim();
						}
						// jcdk path
						if (child.getNodeName().equals("jcdkpath") && child.hasChildNodes()) {
							// Each path is resolved against the folder of the .cprofile file.
							profilejcdkPath = getCprofileRelativePath(cprofilePathParent, child.getChildNodes().item(0).getNodeValue().trim());
						}
						// converter path
						if (child.getNodeName().equals("converterpath") && child.hasChildNodes()) {
							profileConverterPath = getCprofileRelativePath(cprofilePathParent, child.getChildNodes().item(0).getNodeValue().trim());
						}
						// classpath - Get path(s) list to force in classpath
						if (child.getNodeName().equals("classpath") && child.hasChildNodes()) {
							NodeList classpath = child.getChildNodes();
							// A second classpath element starts a new list and replaces the one
							// built before it.
							classpathArray = new ArrayList<String>();
							for (int k = 0; k < classpath.getLength(); k++) {
								Node pathElement = classpath.item(k);
								if (pathElement instanceof Element && pathElement.hasChildNodes()) {
									// path
									NodeList path = pathElement.getChildNodes();
									//
									String absolutePath= getCprofileRelativePath(cprofilePathParent, path.item(0).getNodeValue().trim());
									classpathArray.add(absolutePath);
								}
							}
						}
						// exportpath - Get export path(s) list
						if (child.getNodeName().equals("exportpath") && child.hasChildNodes()) {
							NodeList exportpath = child.getChildNodes();
							// A second exportpath element also replaces the earlier list.
							exportpathArray = new ArrayList<String>();
							for (int k = 0; k < exportpath.getLength(); k++) {
								Node pathElement = exportpath.item(k);
								if (pathElement instanceof Element && pathElement.hasChildNodes()) {
									// path
									NodeList path = pathElement.getChildNodes();
									//
									String absolutePath= getCprofileRelativePath(cprofilePathParent, path.item(0).getNodeValue().trim());
									exportpathArray.add(absolutePath);
								}
							}
						}
					}
				}
				// Create profile
				CardProfile cardProfile = new CardProfile(profileID, profileName, profileDescription, profilejcdkPath, 
					profileConverterPath, classpathArray, exportpathArray);
				// The map is keyed by cardProfile.getId(). A later profile with the same key overwrites the
				// earlier one here, before addCardProfile can report a duplicate.
				tempProfiles.put(cardProfile.getId(), cardProfile);
			}
		}
		return tempProfiles;		
	}
	
	/**
	 * Returns the absolute path of a file by concatenating cprofile path 
	 * to the file path as a relative path.
	 * 
	 * If that file does not exist, the file path taken alone is tried, and if it
	 * does not exist either, the path is returned unchanged
	 * @param cprofileParent	path of the cprofile parent folder
	 * @param file	file relative path to the cprofilePath  
	 * @return the canonical path of the file found, or the given file path
	 * @throws IOException
	 */
	private static String getCprofileRelativePath(String cprofileParent, String file) throws IOException {
		// Example: parent "/opt/cp" and "lib/api.jar" give the canonical "/opt/cp/lib/api.jar"
		// when it exists. For an absolute file "/usr/x.jar", "/opt/cp//usr/x.jar" is tried first.
		// If the cprofile path had no parent folder, the prefix is the text "null/".
		File f = new File(cprofileParent+"/"+file);
		if(f.exists()) {
			return f.getCanonicalPath();
		} else {
			// Second try: the path alone, relative to the working directory or absolute.
			f = new File(file);
			if(f.exists()) {
				return f.getCanonicalPath();
			} else {
				// A path found in neither place is kept as written, unresolved.
				return file;
			}
		}
	}
	
	/**
	 * Add a list of Card Profiles to CardProfileManager.
	 * 
	 * @param cardProfiles a list of card profiles to add
	 */
	private static IStatus addCardProfiles(Map<String, CardProfile> cardProfiles) {
		boolean error=false;
		String message ="";
		CardProfile cardProfile;
		String id;
		// Every entry is tried even after an error, so one bad id does not stop the others from
		// loading.
		for (Map.Entry<String, CardProfile> entry : cardProfiles.entrySet()) {
		    id = entry.getKey();
		    cardProfile = entry.getValue();
		    // Profiles are added through getInstance(), which is the current singleton. This is
		    // not necessarily the object that started the import.
		    IStatus statusAdded = addCardProfile(id, cardProfile);
		    if(statusAdded.getSeverity()==Status.ERROR){
		    	error = true;
		    	// Each error message ends with a newline, giving one line per rejected profile.
		    	message+=statusAdded.getMessage()+"\n";
		    }
		}
		if(error){
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",
					message, null);
		}
		// 
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",Status.OK, "CardProfiles are successfully added.", null);
	}
	
	/**
	 * Add a new Card Profile to CardProfileManager.
	 * @param id the CardProfile identifier to add
	 * @param cardProfile the CardProfile to add
	 */
	public static IStatus addCardProfile(String id, CardProfile cardProfile){
		// Check ID
		if(getInstance().profiles.containsKey(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","ID: "+id+" already exists",null);
		// The duplicate check runs first. HashMap.containsKey accepts null, so a null id reaches
		// this test and is reported as invalid.
		if(id==null || "".equals(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid ID: "+id, null);
		// Check Cardprofile
		if(cardProfile==null)
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid Card Profile: "+cardProfile, null);

		// Add
		// Add if right path(s)
		addValidCardProfile(id,cardProfile);
		// Add all
		getInstance().profiles.put(id, cardProfile);
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",Status.OK, "CardProfile is successfully added.", null);
	}
	
	/**
	 * Add a card profile to the valid profiles if its status is not an error.
	 * @param id the CardProfile identifier to add
	 * @param cardProfile the CardProfile to add
	 */
	private static void addValidCardProfile(String id, CardProfile cardProfile){
		// Verify CardProfile Status
		IStatus status = cardProfile.getStatus();
		// Add if right
		if(status.getSeverity()!=IStatus.ERROR)
			getInstance().validProfiles.put(id, cardProfile);
		// A profile whose status is ERROR goes only into profiles, never into validProfiles.
		return;
	}

	/**
	 * Modify a card profile to CardProfileManager.
	 * @param id the CardProfile identifier to modify
	 * @param cardProfile the CardProfile to modify
	 */
	public IStatus modifyCardProfile(String id, CardProfile cardProfile){
		// Check ID
		if(!profiles.containsKey(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","No profile with this ID: "+id,null);
		// An unknown id is reported before the id's validity is checked.
		if(id==null || "".equals(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid ID:"+id, null);
		// Check Cardprofile
		if(cardProfile==null)
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid Card Profile:"+cardProfile, null);
		// Modify
		profiles.put(id, cardProfile);
		validProfiles.remove(id);
		addValidCardProfile(id, cardProfile);
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",Status.OK, "CardProfile is successfully modified.", null);
	}

	/**
	 * Delete a card profile from CardProfileManager.
	 * @param id the CardProfile to delete
	 */
	public IStatus removeCardProfile(String id){
		// Check ID
		if(!profiles.containsKey(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","No profile with this ID: "+id,null);
		// An unknown id is reported before the id's validity is checked.
		if(id==null || "".equals(id))
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid ID:"+id, null);
		// Delete
		profiles.remove(id);
		validProfiles.remove(id);
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",Status.OK, "CardProfile is successfully removed.", null);
	}
	
	/**
	 * Get the CardProfile by ID.
	 * @param id the CardProfile identifier 
	 * @return the CardProfile identified by the id.
	 * @throws CoreException if the CardProfile Manager does not contain this CardProfile or the id is invalid.
	 */
	public CardProfile getCardProfile(String id) throws CoreException{
		// Check ID
		if(!profiles.containsKey(id)){
			// An unknown id, null included, fails here with "No profile with this ID". The check
			// below is reached only for keys that are present.
			throw new CoreException(new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","No profile with this ID: "+id));
		}
		if(id==null || "".equals(id)){
			throw new CoreException(new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","Invalid ID:"+id));
		}
		return profiles.get(id);
	}
	
	/**
	 * Get the CardProfiles.
	 * @return the CardProfiles.
	 */
	public HashMap<String, CardProfile> getProfiles(){
		// Returns the internal map, not a copy, so changes made by the caller affect the manager.
		return profiles;
	}
	
	/**
	 * Get the CardProfiles IDs.
	 * @return the CardProfiles IDs.
	 */
	public Set<String> getProfileIDs(){
		// A key set backed by the map. Removing from it removes the profile.
		return profiles.keySet();
	}
	
	/**
	 * Get the CardProfiles IDs that refers to clean and valid informations of CardProfiles.
	 * @return the CardProfilesIDs.
	 */
	public Set<String> getValidProfileIDs(){
		// Backed by validProfiles, which addCardProfile, modifyCardProfile and removeCardProfile keep
		// up to date.
		return validProfiles.keySet();
	}
	
	/**
	 * Indicates if this CardProfileManager contains a Card profile that matches the specified ID.
	 * @param profileID The ID to search.
	 * @return true if the specified ID is found or false otherwise.
	 */
	public boolean containsID(String profileID){
		return profiles.containsKey(profileID);
	}
	
	 /** 
     * Save profiles to the current cprofile path
     * 
     * @return the status of saving profiles
     */
    public IStatus store(){
    	// Store in profile name 
    	return store(cprofilePath);
    }
    
	/**
	 * Save profiles to file.  The save is given as the parameter
	 * 
	 * @param pathToStore file path inwhich to save the profiles
	 * @return the status of saving profiles
	 */
	public IStatus store(String pathToStore){
		// Save Cprofile 
		if(pathToStore == null || pathToStore.isEmpty()){
			// store() with no file loaded passes "", which ends here with an error.
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core","CProfile path can not be empty.",null);
		}
		// Stored paths are written relative to this folder, so a later load resolves them against
		// the same folder.
		File fileToStoreParent = new File(pathToStore).getAbsoluteFile().getParentFile();
        try {
        	// root elements
        	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        	DOMImplementation domImpl = docBuilder.getDOMImplementation();
        	// The root is named "profiles". Loading reads any "profile" elements under the root
        	// element.
        	Document doc = domImpl.createDocument(null, "profiles", null);
        	doc.setXmlVersion("1.0");
        	// profile elements
        	Set<String> ids = getProfileIDs();
        	for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
        		String id = iterator.next();
        		// Cannot throw for ids taken from getProfileIDs. A CoreException would still be
        		// returned as its status below.
        		CardProfile cardProfile = getCardProfile(id);
        		//"profile
        		Element profile = doc.createElement("profile");
        		profile.setAttribute("id", id);
        		// name
        		Element name = doc.createElement("name");
        		name.setTextContent(cardProfile.getName());
        		profile.appendChild(name);
        		// description
        		Element description = doc.createElement("description");
        		description.setTextContent(cardProfile.getDescription());
        		profile.appendChild(description);
        		// jcdkpath
        		Element jcdkpath = doc.createElement("jcdkpath");
        		jcdkpath.setTextContent(OJCFCore.getRelativePath(fileToStoreParent.getAbsolutePath(),cardProfile.getJCDKPath()));
        		profile.appendChild(jcdkpath);
        		// converterpath
        		Element converterpath = doc.createElement("converterpath");
        		converterpath.setTextContent(OJCFCore.getRelativePath(fileToStoreParent.getAbsolutePath(),cardProfile.getConverter()));
        		profile.appendChild(converterpath);
        		// classpath
        		Element classpath = doc.createElement("classpath");
        		ArrayList<String> classpathArray = cardProfile.getClasspath();
        		for (Iterator<String> iterator2 = classpathArray.iterator(); iterator2.hasNext();) {
        			String entry = iterator2.next();
        			Element path = doc.createElement("path");
    				path.setTextContent(OJCFCore.getRelativePath(fileToStoreParent.getAbsolutePath(),entry));
            		classpath.appendChild(path);
        		}
        		profile.appendChild(classpath);
        		//		exportpath
        		Element exportpath = doc.createElement("exportpath");
        		ArrayList<String> exportpathArray = cardProfile.getExportpath();
        		for (Iterator<String> iterator2 = exportpathArray.iterator(); iterator2.hasNext();) {
        			String entry = iterator2.next();
        			Element path = doc.createElement("path");
    				path.setTextContent(OJCFCore.getRelativePath(fileToStoreParent.getAbsolutePath(),entry));
            		exportpath.appendChild(path);
        		}
        		profile.appendChild(exportpath);
        		// assemble profile
        		doc.getDocumentElement().appendChild(profile);
        	}


        	// Save the document to the disk file
        	Transformer transformer = TransformerFactory.newInstance().newTransformer();
        	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        	// Indentation width as an output property of the Apache XSLT processor. Other
        	// transformers may ignore it.
        	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        	FileOutputStream fos = new FileOutputStream(pathToStore);
        	transformer.transform(new DOMSource(doc), new  StreamResult(fos));
        	fos.close();
		} catch (ParserConfigurationException pcex) {
			// These statuses carry only the message. The exception itself is not attached.
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,pcex.getMessage(), null);
		} catch (TransformerConfigurationException tcex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,tcex.getMessage(), null);
		} catch (TransformerFactoryConfigurationError tfex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,tfex.getMessage(), null);
		} catch (FileNotFoundException fnfex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,
					"FileNotFoundException: "+fnfex.getMessage(), null);
		} catch (TransformerException tex) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,tex.getMessage(), null);
		} catch (CoreException e) {
			return e.getStatus();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core",IStatus.ERROR,e.getMessage(), null);
		}
		return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core",Status.OK, "Card Profile Manager is successfully stored.", null);
	}

	public String toString(){
		return "configuration path:"+this.cprofilePath+"\n-->"+profiles.toString();
	}
}
