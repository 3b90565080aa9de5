/*
 * Keeps the fonts stored in each repository's font configuration objects as local files and
 * registers them with the PDF FontFactory. One manager per repository name is held in a static
 * map, and building or refetching a manager runs loadCache. loadCache downloads any font missing
 * from the shared file cache into a per-repository temp folder, records it there, and maps each
 * font name to a file URL in fontsMap. getFont and getAllFonts register those files and build
 * fonts with the encoding chosen by D2FontEncoding. getFopConfigurationFile writes the same map
 * out as a FOP font configuration. Cache keys join the repository name and font name, so
 * repositories share one cache without clashing.
 */
package com.emc.d2.api.config.fonts;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfRuntimeException;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.contents.D2FileCleaningTracker;
import com.emc.common.dctm.exceptions.C6ObjectNotFoundByNameException;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.D2CommonBofServicesUtil;
import com.emc.common.java.utils.FileUtil;
import com.emc.pdf.api.config.fonts.IFontConfigManager;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.fop.fonts.truetype.FontFileReader;
import org.apache.fop.fonts.truetype.TTFFile;
import org.slf4j.Logger;

public class FontConfigManager implements IFontConfigManager
{
    private Map<String,String> fontsMap = new HashMap<String,String>();
    
    
    private static final Logger      LOG                   = C6Logger.getAPILogger(FontConfigManager.class.getName());
    /**
     * A single cache shared by every manager. It is filled by initCache while the class loads,
     * when the field is still null.
     */
    private static Ehcache s_fontCache = initCache();
    /**
     * Keyed by repository name; reads and writes go through the synchronized static methods.
     */
    private static HashMap<String, FontConfigManager> s_fontConfigManagerCache = new HashMap<String, FontConfigManager>();
    
    /**
     * Both fields are replaced on each loadCache call. m_docBaseName drives the cache keys and the
     * temp folder, and a null session stops getFontFile from fetching from the repository.
     */
    private IDfSession               m_session;
    private String                   m_docBaseName;
	private static final String ttcFileExtension="ttc";
    
    private FontConfigManager(IDfSession session) throws DfException, IOException
    {       
        loadCache(session);
        // Runs after loadCache, so the folder is emptied only when the shared cache still holds no
        // keys at all, from any repository.
        if(isCacheEnabled() && s_fontCache.getKeys().size()==0){
        	cleanDirectory();
		}
    }
    
    private static Ehcache initCache()
    {
        try
        {   
            if(s_fontCache == null)
            {
                // A DfException from fetching the cache or checking it is logged, and the field,
                // possibly still null, is returned.
                s_fontCache = D2CommonBofServicesUtil.getD2CacheManager().getFileCache("font-config-file-cache");
            }
            isCacheEnabled();
            
        }
        catch(DfException e)
        {
            LOG.error(e.getMessage());
        }
        
        return s_fontCache;
    }
    
    private static boolean isCacheEnabled() throws DfException
    {
        // Every cache access below is guarded by this check. When it is false, fonts are fetched
        // from the repository on each request or not stored at all.
        return D2CommonBofServicesUtil.isCacheInitialized(s_fontCache);
    }

    public synchronized static FontConfigManager getInstance(IDfSession session) throws DfException, IOException
    {
        FontConfigManager result;
        // An existing manager is reused but reloaded with the new session, so fonts added since
        // the last call are picked up. Synchronization keeps two threads from building two
        // managers for one repository.
        if(s_fontConfigManagerCache.containsKey(session.getDocbaseName()))
        {
            result = s_fontConfigManagerCache.get(session.getDocbaseName());
            result.loadCache(session);
        }
        else
        {            
            result = new FontConfigManager(session);
            s_fontConfigManagerCache.put(session.getDocbaseName(), result);
        }

        return result;
    }

    public synchronized static FontConfigManager getInstance(String docbaseName) throws DfException, IOException
    {
        FontConfigManager result = null;
        // Only returns a manager already built by the session variant; it never creates one and
        // gives null otherwise.
        if(s_fontConfigManagerCache.containsKey(docbaseName))
        {
            result = s_fontConfigManagerCache.get(docbaseName);
        }
        
        return result;
    }

    /*-- Private method --*/
    private File getDirectoryPath() throws IOException
    {
        // For example, temp dir "/tmp" and repository "repo1" give "/tmp/d2_font_config_repo1/".
        // The folder is created on first use, and a creation failure is logged and rethrown.
        String strPath = System.getProperty("java.io.tmpdir") + "/" + ID2FontConfig.D2_FONT_CONFIG + "_"
                + m_docBaseName + "/";
        strPath = FilenameUtils.normalize(strPath);
        File result = new File(strPath);
        if (!result.exists())
        {
            try
            {
                FileUtils.forceMkdir(result);
                LOG.debug("Set font cache folder : {}", result);
            }
            catch (IOException e)
            {
                LOG.error("Can't create the Font files directory");
                throw e;
            }
        }
        return result;
    }
    
    /**
     * Create Fop Font Configuration file.
     * this file is use , if we are using FopFactoryBuilder during PDF generation.
     * 
     */
    public File getFopConfigurationFile() {

		File result = null;
		Iterator<Map.Entry<String, String>> iterator = null;
		BufferedWriter out = null;
		try {
			File directoryPath = getDirectoryPath();
			// The file keeps a fixed name in the repository folder, so each call overwrites the
			// previous one.
			result = new File(directoryPath, "fopConfiguration.xml");
			D2FileCleaningTracker.add(result);
			out = new BufferedWriter(new FileWriter(result));
			out.write("<?xml version=\"1.0\"?>\n");
			out.write("<fop version=\"1.0\">\n");
			out.write("	<renderers>\n" + "		<renderer mime=\"application/pdf\">\n");
			out.write("			<fonts>\n");

			iterator = fontsMap.entrySet().iterator();
			while (iterator.hasNext()) {

				Map.Entry<String, String> font = iterator.next();
				String fontFile = font.getValue();
				List<String> ttcNames = null;
				// A .ttc collection gets one font element per sub-font found, all under the same
				// triplet name. When no sub-font names come back, nothing is written for that
				// file.
				if (fontFile.endsWith(ttcFileExtension) && (( ttcNames = getTTCNames(fontFile)) != null)) {
					// A font may contain several fonts
					for(String ttcFontName : ttcNames){
						LOG.debug("Adding ttcFontName to conf file : "+ttcFontName);
						out.write("				<font kerning=\"yes\" embed-url=\"" + fontFile + "\" sub-font=\"" + ttcFontName + "\">\n");
						out.write("					<font-triplet name=\"" + font.getKey() + "\" style=\"normal\" weight=\"normal\"/>\n");
						out.write("				</font>\n");
					}
				} else {
				out.write("				<font kerning=\"yes\" embed-url=\"" + fontFile + "\">\n");
				out.write(
						"					<font-triplet name=\"" + font.getKey() + "\" style=\"normal\" weight=\"normal\"/>\n");
				out.write("				</font>\n");
				}
			}

			out.write("			</fonts>\n");
			out.write("		</renderer>\n" + "	</renderers>\n");
			out.write("</fop>\n");
			LOG.debug("Set font Fop configuration file : {}", result);
		} catch (Exception e) {
			LOG.error("Error during FOP configuration file creation : {}", e);
			// Any failure while writing returns null rather than a partial file; the writer is
			// still closed in finally.
			result = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
					LOG.error("{}", ioe);
				}
			}

		}
		return result;

	}
    	
    /** 
     * Get TTC names from a TTC font file
     * 
     * @param fontFile
     * @return
     */
    private List<String> getTTCNames(String fontFile){
    	List<String> ttcFontNames = new ArrayList<>();
    	 try {
    		 /*
    		  * 1) Get font file URI before making URL via it like below
    		  * 2) Then from URL object again back to URI
    		  * 3) Then from URI to absolute file path notation
    		  */
    		 String goBackOneLevel = fontFile.replace("file://", "file:");
    		 URL url = new URL(goBackOneLevel);
    		 URI fileURIBackFromURL = url.toURI();
    		 String fontFileAbsPath = new File(fileURIBackFromURL.getPath()).getAbsolutePath();
    		 LOG.debug("TTC ontFileAbsPath : " + fontFileAbsPath);
    		 TTFFile fontTFile = new TTFFile();
			 List<String> ttcNames;
			 try (FileInputStream fontStream = new FileInputStream(new File(fontFileAbsPath))) {
				 ttcNames = fontTFile.getTTCnames(new FontFileReader(fontStream));
			 }
			 LOG.debug("Font names found in ttc file : " + ttcNames);
			 // A null result means the file is not a collection, and the empty list is returned.
			 if(ttcNames == null){
				 LOG.error("Not a TTC although fontfile has ttc extension : " + fontFileAbsPath);
				 return ttcFontNames;
			 }
			 for(String ttcFontName : ttcNames){
				 // Null sub-font names are skipped. The catches below log a warning and return
				 // whatever was collected, usually an empty list.
				 if(ttcFontName != null){
					 ttcFontNames.add(ttcFontName);
					 LOG.debug("Found ttcfontname : " + ttcFontName);
				 }
			 }
		} catch (MalformedURLException e) {
			LOG.warn("Exception occurred during URL creation for fontfile " + fontFile);
		} catch(IOException e){
			LOG.warn("Exception occurred during getTTCnames call or during creation of FontFileReader for fontfile " + fontFile);
		} catch(URISyntaxException e){
			LOG.warn("Exception occurred during URI creation for fontfile " + fontFile);
		}
    	 return ttcFontNames;
    }

    
    public boolean isRegistered(String fontName)
    {
        // Can download and cache the font as a side effect, through getFontFile.
        return getFontFile(fontName) != null;
    }
    
    public File getFontFile(String fontName)
    {
        File result = null;
        Element fileElement = null;
        try
        {
            String key = normalizeKey(fontName);
            if(isCacheEnabled() && s_fontCache.isKeyInCache(key))
            {
                fileElement = s_fontCache.get(key);
            }
        }
        catch (DfException e)
        {
            LOG.error(e.getMessage());
        }
        
        // A cached entry whose file was deleted from disk falls through to a new download rather
        // than being returned.
        if(fileElement != null && fileElement.getValue() != null && ((File)fileElement.getValue()).exists())
        {
            result = (File)fileElement.getValue();
        }
        else
        {
            try
            {
                // We have to check if we are here in the configuration creation tool or in the runtime
                // So we need to check if the session is set
                if(m_session != null)
                {
                    ID2FontConfig fontConfig = D2FontConfig.getInstanceByFontName(m_session, fontName);
                    if(fontConfig != null)
                    {
                        // The file is created inside the repository folder, so saveFontFile keeps
                        // it in place and caches it. The returned path then stays valid.
                        File fontFile = FileUtil.createProtectedTempFile((IDfSysObject) fontConfig, getDirectoryPath());
                        D2ContentManager.getFile((IDfSysObject) fontConfig, fontFile.toString());
                        saveFontFile(fontConfig, fontFile);
                        result = fontFile;
                    }                                       
                }
           }
            catch (C6ObjectNotFoundByNameException e)
            {
                LOG.warn("The font {} doesn't exist in the docbase.", fontName);
            }
            catch (IOException ioe)
            {
                LOG.error("Error during temporary file creation : {}", ioe);
            }
            catch (DfException e)
            {
                LOG.error("Error to get {} "+ID2FontConfig.D2_FONT_CONFIG+" type. {}", fontName, e);
           }
            
			catch (DfRuntimeException e) {
				// Every failure is logged and leaves the result null, which callers treat as an
				// unknown font.
				LOG.error("Error to getting  font {} since its neither configured in FontConFig nor available in System", fontName);
			}
        }

    return result;

    }
    
	public List<Font> getAllFonts() {
		LOG.debug("------ Entered getAllFonts ------ ");

		List<Font> fonts = new ArrayList<>();
		try {
			if (fontsMap != null) {
				for (String fontName : fontsMap.keySet()) {
					LOG.debug("getAllFonts() processing font Name : {} ", fontName);
					// Only fonts not yet known to FontFactory are registered. A font whose file is
					// missing is still added, built through handleGetFont's fallbacks, and every
					// font is requested as embedded.
					if (!FontFactory.isRegistered(fontName)) {
						LOG.debug("getAllFonts() font Name : {} is not registered, so registring now  ", fontName);
						String fontFileURI = fontsMap.get(fontName);
						File fontFile = new File(new URI(fontFileURI));
						if (fontFile.exists()) {
							FontFactory.register(fontFile.getPath(), fontName);
						} else {
							LOG.debug("getAllFonts() Font file  not found for {}", fontName);
						}
					} else {
						LOG.debug("getAllFonts() font Name : {} is already registered", fontName);
					}
					fonts.add(handleGetFont(fontName, true));
				}
			}
		} catch (URISyntaxException e) {
			// A URI error stops the loop, and the fonts collected so far are returned.
			LOG.error("Error during temporary font file creation : {}", e);

		}
		LOG.debug("------ Totla Fonts returned : {}  ------ ", fonts.size());
		return fonts;
	}

    
	public Font getFont(String fontName, boolean embedded) {
		LOG.debug("getFont() fontName : {} ", fontName);
		// Checks FontFactory first so a font already registered needs no cache or repository
		// lookup.
		if (FontFactory.isRegistered(fontName)) {
			LOG.debug("getFont()  fontName : {} found from FontFactory ", fontName);
			return handleGetFont(fontName, embedded);
		}

		File fontFile = getFontFile(fontName);

		if (fontFile != null && fontFile.exists()) {
			// Checked again because getFontFile, through saveFontFile, may already have registered
			// the font when the cache is enabled.
			if (!FontFactory.isRegistered(fontName)) {
				String fontPath = fontFile.getPath();
				FontFactory.register(fontPath, fontName);
			}
		} else {
			LOG.debug("getFont() method Font file not found for {}", fontName);
		}
		// Runs even when no file was found, relying on handleGetFont's fallbacks, which end in a
		// bare Font.
		return handleGetFont(fontName, embedded);

	}
	
	/**
	 * Tries to create the font with using the custom font encodings,
	 * if that fails fall back to Identity-H
	 * 
	 */
    private Font handleGetFont(String fontName, boolean embedded)
    {
		String encoding = D2FontEncoding.getEncoding(fontName);
		try {
			// The first attempt uses the bundle encoding. A runtime failure retries with
			// Identity-H, and a second failure returns a default Font.
			return FontFactory.getFont(fontName, encoding, embedded);
		} catch (RuntimeException encodingException) { 			
			LOG.debug("Runtime exception during getfont using encoding : " + encodingException.getMessage() + " " + encoding);
			try {
				Font font = FontFactory.getFont(fontName, BaseFont.IDENTITY_H, embedded);
				LOG.debug("Created font using defaul encoding : " + font.getFamilyname());
				return font;
			} catch (Exception e) {
				LOG.debug("Exception occurred during creation of font using default font encoding. Returning empty font");
				return new Font();
			}
		}
	}
    
    public boolean saveFontFile(ID2FontConfig fontConfig, File srcFile) throws DfException
    {
        try
        {
            File destFile;
            // We check if we are in the same directory, if not we copy everything in the same directory
            // for the case of we are in the configuration tool, so we copy and we remove the file
            if(!getDirectoryPath().toString().equals(FilenameUtils.getFullPathNoEndSeparator(srcFile.toString())))
            {
                // A source outside the repository folder gets a new protected temp file there. It
                // is copied, and the source deleted, only when the contents differ, so an
                // identical source file stays where it was.
                destFile = FileUtil.createProtectedTempFile((IDfSysObject) fontConfig, getDirectoryPath());
                if(!FileUtils.contentEquals(srcFile, destFile))
                {
                    FileUtils.copyFile(srcFile, destFile);
                    srcFile.delete();                 
                }                
            }
            else
            {
                destFile = srcFile;
            }
            
            if(isCacheEnabled())
            {
                LOG.debug("saveFontFile() Registeing the Font alias : {} with FontFactory file path : {}  ", fontConfig.getName(),destFile.getPath());
                // Registration and caching happen only when the cache is enabled, yet the method
                // still returns true when it is not. False comes only from an IOException.
                FontFactory.register((destFile).toString(), fontConfig.getName());
                s_fontCache.put(new Element(normalizeKey(fontConfig), destFile));
            }           
            
            return true;
        }
        catch (IOException ioe)
        {
           LOG.error("Error during coping font temporary file  : {}", ioe);
        }
        
        return false;
    }
    
    public void removeFontFile(ID2FontConfig fontConfig) throws IllegalStateException, DfException
    {
        if(isCacheEnabled())
        {            
            // Only the cache entry is dropped; the file on disk, the FontFactory registration and
            // the fontsMap entry stay.
            s_fontCache.remove(normalizeKey(fontConfig));
        }
    }
    
    public void removeFontFile(String fontName) throws IllegalStateException, DfException
    {
        if(isCacheEnabled())
        {            
            // Same as the config variant, with the key built straight from the font name.
            s_fontCache.remove(normalizeKey(fontName));
        }
    }


    /*-- Protected methods --*/
    /**
     * Load or reload cached PDF Font file
     * 
     * @param session
     * @throws DfException
     */
    protected void loadCache(final IDfSession session) throws DfException
    {
    	
        try
        {
            // Session and repository name are set before the early return, so a manager picks up a
            // new session even while the cache is disabled.
            m_session = session;
            m_docBaseName = session.getDocbaseName();
            if (!isCacheEnabled())
            {
                return;
            }

            LOG.debug("Load font cache for docbase : {}", m_docBaseName);
            
            // We check the consistency of the memory cache
            List<ID2FontConfig> fontConfigList = D2FontConfig.getAllInstance(session);
                       
            URI fileURI;
            URL fileURL;
            String fileURLStr;
            for(ID2FontConfig fontConfig : fontConfigList)
            {
                // Only fonts missing from the cache are downloaded; fonts already cached for this
                // repository are reused.
                if(!s_fontCache.isKeyInCache(normalizeKey(fontConfig)))
                {                        
                    File fontFile = FileUtil.createProtectedTempFile((IDfSysObject) fontConfig, getDirectoryPath());
                    ((IDfSysObject) fontConfig).getFile(fontFile.toString());
                    LOG.debug("loadCache() DFC getFile fontName : {}   Font File : {} " ,fontConfig.getName(),fontFile.getPath());
                   saveFontFile(fontConfig, fontFile);
                }
              
                // This approach registers the font through FopConfiguration file
            	// which is used while generating  a PDF using FopFactoryBuilder.
                fileURI = getFontFile(fontConfig.getName()).toURI();
                fileURL = fileURI.toURL();
                fileURLStr = fileURL.toString().replace("file:", "file://");
                fontsMap.put(fontConfig.getName(), fileURLStr);
               
            }

        }
        catch (Exception e)
        {
            // Any exception ends the loop, leaving later fonts out of fontsMap for this call.
            LOG.error("IO Error during cache initialisation {} : ", e);
        }
    }


    /*-- Static methods --*/
    /**
     * Clear all caches managed in this class
     * 
     * @throws DfException
     * @throws IOException
     */
    public synchronized static void clearCache() throws IOException, DfException
    {
        // Empty the cache of files
        if (isCacheEnabled())
        {
        	
            // Removes the entries of every repository, not just one. Files on disk are not deleted
            // here.
            s_fontCache.removeAll();
        }

        // The next getInstance builds a fresh manager, whose constructor may then empty the folder
        // because the cache is now empty.
        s_fontConfigManagerCache.clear();
        
    }

    /**
     * Refresh caches managed in this class
     * 
     * @param session
     * @throws IOException
     * @throws DfException
     */
    public static void refreshCache(final IDfSession session) throws IOException, DfException
    {
        // Not synchronized itself, so another thread can run between the clear and the rebuild.
        clearCache();
        getInstance(session);
    }
    
    /*-- Private methods --*/
    private void cleanDirectory() throws IOException{		
		// Deletes the contents of this repository's temp folder but keeps the folder.
		FileUtils.cleanDirectory(getDirectoryPath());
	}
    
    private String normalizeKey(ID2FontConfig fontConfig) throws DfException
    {
        return normalizeKey(fontConfig.getName());
    }
    
    private String normalizeKey(String fontName)
    {
        // For example, repository "repo1" and font "Arial" give the key "repo1_Arial".
        return m_docBaseName+"_"+fontName;
    }
    

    
}
