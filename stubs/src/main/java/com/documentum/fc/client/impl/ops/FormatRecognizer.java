/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.ops;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.impl.dql.DqlContext;
import com.documentum.fc.client.impl.dql.DqlEngine;
import com.documentum.fc.client.impl.dql.DqlResult;
import com.documentum.fc.common.DfException;
import com.documentum.operations.IDfFormatRecognizer;
import java.util.List;

/** Suggests the dm_format whose dos_extension is the file's extension. */
public class FormatRecognizer implements IDfFormatRecognizer {
    private final String format;

    public FormatRecognizer(IDfSession session, String fileName, String formatHint) throws DfException {
        String ext = fileName == null || fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
        String found = null;
        if (ext.length() > 0) {
            DqlResult r = DqlEngine.execute((DqlContext) session, "select name from dm_format where lower(dos_extension) = '"
                + ext.toLowerCase().replace("'", "''") + "' order by name");
            for (List<List<Object>> row : r.rows) {
                String name = String.valueOf(row.get(0).get(0));
                if (found == null || name.equals(formatHint)) found = name;
            }
        }
        format = found;
    }

    public String getDefaultSuggestedFileFormat() { return format; }
}
