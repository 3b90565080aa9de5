/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.ApplicationManager;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public final class DfAppUtils {
    private DfAppUtils() {}

    /** The dm_application of that name, or null. */
    public static IDfApplication findFromApplicationName(IDfSession session, String name) throws DfException {
        final IDfPersistentObject app = session.getObjectByQualification("dm_application where object_name = '"
            + name.replace("'", "''") + "'");
        if (app == null) return null;
        // The returned application writes only object_name, title and subject into a properties
        // file, whereas the library's makeExternalApplication exports the application together
        // with its packaged objects.
        return folder -> {
            Properties p = new Properties();
            for (String attr : new String[] { "object_name", "title", "subject" })
                p.setProperty(attr, app.getString(attr));
            File dir = new File(folder, name);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, "application.properties"))) {
                p.store(out, "application " + name);
            } catch (IOException e) {
                throw new DfException("Cannot write the application " + name + ": " + e.getMessage(), e);
            }
        };
    }
}
