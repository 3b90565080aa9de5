/*
 * Command-line entry point for the configuration import. It checks the arguments, logs them with
 * the password masked, opens a repository session with the given login, initialises TBOs and hands
 * the session to ConfigImport. All work runs in the constructor, which main only instantiates.
 * Argument errors log the usage text built by getHelpMessage. getAllArgumentsList gives
 * ConfigImport the option names, so all remaining arguments are read as module lists.
 */
package com.emc.d2.api.config.batch;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.java.utils.ArgumentNotFoundException;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.D2Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class D2ConfigImport
{
	
    private static final Logger LOG = C6Logger.getAPILogger(D2ConfigImport.class.getName());

    /**
     * Flag names shared with ConfigImport, which reads the optional boolean ones itself.
     */
    public static final String ARG_LOGIN = "-login";
    public static final String ARG_PASSWORD = "-password";
    public static final String ARG_DOCBASE = "-docbase";
    public static final String ARG_CONFIG_FILE = "-config_file";    
    public static final String ARG_FULL_IMPORT = "-full_import";    
    public static final String ARG_RESET = "-reset";
    public static final String ARG_OVERWRITE = "-overwrite";
    public static final String ARG_KEEP_NAMING_COUNTER = "-keep_naming_counter";
    public static final String ARG_KEEP_URL_CACHE = "-keep_url_cache";
    public static final String ARG_KEEP_MAIL_SERVER = "-keep_mail_server";
    public static final String ARG_HELP = "-help";
    
    public static void main(String[] args)
    {
        new D2ConfigImport(args);
    }
    
    /**
     * Ends in System.exit: 1 when the file is missing or the run fails, else 0 in the finally
     * block, so the closing log line after the try is not reached.
     */
    public D2ConfigImport(String[] args)
    {
        LOG.info("<=========================  START Configuration Import from batch  =========================");
        
        ArgumentParser argumentParser = null;
        IDfSessionManager sessionManager = null;
        IDfSession session = null;
        try
        {
            // 1) Check arguments
        	argumentParser = checkArguments(args);
            final String fileName = argumentParser.getStringArgument(ARG_CONFIG_FILE);
	        File zipFile = new File(fileName);
            // The file is checked before any connection, so a wrong path fails without opening a
            // session.
            if(!zipFile.exists())
            {
                throw new FileNotFoundException("Configuration File not found : " + " " + zipFile.getPath());
            }
            
        	LOG.info(" - Arguments : {}", showArguments(args));
                    	           	          
            // 2) Open docbase session
            LOG.info(" - Docbase Connexion");
            // The session manager holds the identity for the docbase; the session is taken from it
            // by that docbase name and released through the same manager in finally.
            IDfClient client = DfClient.getLocalClient();
            sessionManager = client.newSessionManager();
            IDfLoginInfo loginInfo = new DfLoginInfo();
            loginInfo.setUser(argumentParser.getStringArgument(ARG_LOGIN));
            loginInfo.setPassword(argumentParser.getStringArgument(ARG_PASSWORD));                                    
            sessionManager.setIdentity(argumentParser.getStringArgument(ARG_DOCBASE), loginInfo);            
            LOG.info(" - Get Session ");
            session = sessionManager.getSession(argumentParser.getStringArgument(ARG_DOCBASE));

            // initializing the TBOs
            LOG.info(" - Init TBO");
            D2Session.initTBO(session);
            
            // Only a non-null session reaches the import.
            if (session!=null)
            {
            	// Config Import
            	ConfigImport configImport = new ConfigImport(session,argumentParser,zipFile,getAllArgumentsList());
            	configImport.executeImport();
            }                                
        }
        catch (ArgumentNotFoundException ex)
        {
        	LOG.info("{} {}",ex.getMessage(), getHelpMessage());
            // Exit code 0 only for a lone -help, e.g. args {"-help"}; no arguments or a missing
            // required one exit with 1.
            System.exit((args.length == 1 && ARG_HELP.equals(args[0])) ? 0 : 1);
        }
        catch (FileNotFoundException ex)
        {
        	LOG.error("{}", ex.getMessage());
            System.exit(1);
        }
        catch (Exception e)
        {
            LOG.error("{}",e);
            System.exit(1);
        }
        
        finally
        {
            // Close session
        	LOG.info("DTWO- BEFORE Session RELEASE");
        	if (sessionManager != null && session != null)
        		sessionManager.release(session);
            LOG.info("DTWO- AFTER Session RELEASE");
            System.exit(0);
        }
        LOG.info("=========================  END Configuration Import from batch   =========================/>");
    }

    
    // 1) Check arguments
    private ArgumentParser checkArguments(String[] args) throws ArgumentNotFoundException
    {
    	LOG.info(" - Check Arguments.");
    	
        // Empty input and a lone -help both end here as ArgumentNotFoundException, which the
        // caller answers with the usage text.
        if(args.length == 0)
        {
            throw new ArgumentNotFoundException("No Argument found");
        }
        if ((args.length == 1) && (args[0].equals(ARG_HELP)))
        {
            throw new ArgumentNotFoundException("Help Menu");
        }    	            
        // 1) Check all parameters
        ArgumentParser argumentParser = new ArgumentParser(args);        
        // The values are discarded; the calls are made only to check that the six required
        // arguments are present before a session is opened.
        argumentParser.getStringArgument(ARG_LOGIN);
        argumentParser.getStringArgument(ARG_PASSWORD);
        argumentParser.getStringArgument(ARG_DOCBASE);
        argumentParser.getStringArgument(ARG_CONFIG_FILE);
        argumentParser.getStringArgument(ARG_FULL_IMPORT);  
        argumentParser.getStringArgument(ARG_RESET);
        return argumentParser;
    }    
    
    private String getHelpMessage()
    {
        // Lists the required flags, then the optional flags, then the module-list syntax that
        // ConfigImport splits on the '|' character.
        StringBuffer sb = new StringBuffer();
        sb.append("\nUsage : java ").append(getClass().getName());
        sb.append(" [");
        sb.append(ARG_LOGIN).append(" login_name] [");
        sb.append(ARG_PASSWORD).append(" xxxxxx] [");
        sb.append(ARG_DOCBASE).append(" docbase_name] [");
        sb.append(ARG_CONFIG_FILE).append(" file_config_path] [");
        sb.append(ARG_FULL_IMPORT).append(" true|false] [");
        sb.append(ARG_RESET).append(" true|false] [optional parameters] [modules list] ").append("\n");
        
        sb.append("\nrequired parameters:\n");
        sb.append(ARG_LOGIN).append("\t\t:\t docbase connexion login.\n");
        sb.append(ARG_PASSWORD).append("\t:\t docbase connexion password.\n");
        sb.append(ARG_DOCBASE).append("\t:\t docbase name.\n");
        sb.append(ARG_CONFIG_FILE).append("\t:\t configuration file.\n");
        sb.append(ARG_FULL_IMPORT).append("\t:\t full or custom import.\n");
        sb.append(ARG_RESET).append("\t\t:\t reset of the existing configuration.\n");
        sb.append("\nOptional Parameters: \n");
        sb.append(ARG_OVERWRITE).append("\t\t true|false  : overwrite the configuration (default: false).\n");     
        sb.append(ARG_KEEP_NAMING_COUNTER).append("\t true|false  : keep naming counter (default: false).\n");
        sb.append(ARG_KEEP_URL_CACHE).append("\t\t true|false  : keep cache URLS values (default: false).\n");
        sb.append(ARG_KEEP_MAIL_SERVER).append("\t true|false  : keep mail servers configuration(default: false).\n");
        sb.append(ARG_HELP).append("\t : Show this message.\n");
        sb.append("\nModules List: \n");
        sb.append("For a custom import, inquire the list of module type which must be imported followed by the list of module config names.\n\n");
        sb.append("-module_type \"module config name\"  : The module config name have to be between quote. A list of name can be put separate by the character '|'.\n\n");
        sb.append("Example:\n");
        sb.append("-d2_documentset  \"documentSet name\" -d2_workflow_config \"workflow config name 1|workflow config name 2|workflow config name 3\"\n");
        
        return sb.toString();
    }
    
    private String showArguments(String[] args)
    {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<args.length;i++)
        {
        	// never show the password value
        	if (i > 0 && ARG_PASSWORD.equals(args[i - 1]))
        		sb.append("******").append(" ");
        	else
        		sb.append(args[i]).append(" ");
        }
        return sb.toString();
    }
    
    private List<String> getAllArgumentsList()
    {    	
    	// Every option name that ConfigImport must not treat as a module type; a new flag must be
    	// added here as well as among the constants.
    	List<String> allArgumentsList = new ArrayList<String>();
    	allArgumentsList.add(ARG_LOGIN);
    	allArgumentsList.add(ARG_PASSWORD);
    	allArgumentsList.add(ARG_DOCBASE);
    	allArgumentsList.add(ARG_CONFIG_FILE);    
    	allArgumentsList.add(ARG_FULL_IMPORT);
    	allArgumentsList.add(ARG_RESET);
    	allArgumentsList.add(ARG_OVERWRITE);
    	allArgumentsList.add(ARG_KEEP_NAMING_COUNTER);
    	allArgumentsList.add(ARG_HELP);
    	allArgumentsList.add(ARG_KEEP_URL_CACHE);
    	allArgumentsList.add(ARG_KEEP_MAIL_SERVER);
    	return allArgumentsList; 
    }
    
    
}
