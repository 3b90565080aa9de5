/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.ApplicationInstall;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

/** Installs an application folder written by IDfApplication.makeExternalApplication: creates or updates its dm_application. */
public class DfAppInstaller {
    private String docbase, user, password, appFolder;
    private File log;

    /**
     * The domain argument is ignored here and the login uses only the user and password, whereas
     * the library's installer passes the domain with the credentials.
     */
    public void connectionInfo(String docbase, String domain, String user, String password) {
        this.docbase = docbase;
        this.user = user;
        this.password = password;
    }

    public void appFile(String folder) { appFolder = folder; }

    public void logFile(String name, String folder) { log = new File(folder, name); }

    /**
     * The upgrade flag is ignored, so an existing dm_application of the same name is always
     * updated and a missing one created; the library's installer uses the flag to decide whether
     * an installed application may be upgraded.
     */
    public void startInstall(boolean upgrade) throws DfException {
        try (PrintWriter out = new PrintWriter(new FileWriter(log))) {
            try {
                install(out);
            } catch (DfException | IOException e) {
                out.println("ERROR: " + e.getMessage());
                throw e instanceof DfException ? (DfException) e : new DfException(e.getMessage(), e);
            }
        } catch (IOException e) {
            throw new DfException("Cannot write the log " + log + ": " + e.getMessage(), e);
        }
    }

    /**
     * Only the attributes read from application.properties are set on a single dm_application,
     * whereas the library's installer also installs the objects packaged with the application.
     */
    private void install(PrintWriter out) throws DfException, IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(appFolder, "application.properties"))) {
            p.load(in);
        }
        String name = p.getProperty("object_name", new File(appFolder).getName());
        IDfSessionManager manager = DfClient.getLocalClient().newSessionManager();
        manager.setIdentity(docbase, new DfLoginInfo(user, password));
        IDfSession session = manager.getSession(docbase);
        try {
            IDfSysObject app = (IDfSysObject) session.getObjectByQualification("dm_application where object_name = '"
                + name.replace("'", "''") + "'");
            out.println((app == null ? "Creating" : "Updating") + " application " + name);
            if (app == null) {
                app = (IDfSysObject) session.newObject("dm_application");
                app.link("/System");
            }
            for (String attr : p.stringPropertyNames())
                app.setString(attr, p.getProperty(attr));
            app.save();
            out.println("Installed application " + name + " (" + app.getObjectId() + ")");
        } finally {
            manager.release(session);
        }
    }
}
