/* Stand-in for the repository client library: written from the callers in this project. */
package com.documentum.fc.client.impl.objects;

import com.documentum.fc.client.DfFormat;
import com.documentum.fc.client.DfSysObject;
import com.documentum.fc.client.IDfFormat;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Content of sysobjects: one dmr_content object per page and format (rendition 0 = primary content),
 * shared by versions through its repeating parent_id; the file lies in the repository's content
 * folder and its path is in set_file.
 */
public final class Contents {
    private Contents() {
    }

    /** Content given to an object before it is saved. */
    public static final class Pending {
        final File file;
        final byte[] bytes;
        final String format;
        final int page;

        private Pending(File file, byte[] bytes, String format, int page) {
            this.file = file;
            this.bytes = bytes;
            this.format = format;
            this.page = page;
        }

        public static Pending ofFile(File f, String format, int page) throws DfException {
            return new Pending(readable(f), null, format, page);
        }

        public static Pending ofBytes(byte[] b, String format, int page) {
            return new Pending(null, b, format, page);
        }
    }

    private static File readable(File f) throws DfException {
        if (!f.isFile()) throw DfException.of("DM_SYSOBJECT_E_CANT_ACCESS_FILE", "Cannot access file " + f);
        return f;
    }

    /** Stores pending content as the object's primary content of its page. */
    public static void write(DfSysObject so, Pending p) throws DfException {
        String format = p.format != null && p.format.length() > 0 ? p.format : so.getContentType();
        if (format.length() == 0 && p.file != null) {
            String n = p.file.getName();
            IDfFormat f = n.lastIndexOf('.') < 0 ? null : DfFormat.byExtension(so.getSession(), n.substring(n.lastIndexOf('.') + 1));
            if (f != null) format = f.getName();
        }
        if (p.page == 0 || so.getContentType().length() == 0) so.setContentType(format);
        detach(so, rows(so, 0, p.page, null, null));
        IDfPersistentObject c = create(so, p.file, p.bytes, format, p.page, null, 0);
        so.setInt("r_page_cnt", Math.max(so.getInt("r_page_cnt"), p.page + 1));
        if (p.page == 0) {
            so.setInt("r_content_size", c.getInt("content_size"));
            so.setId("i_contents_id", c.getObjectId());
        }
    }

    private static IDfPersistentObject create(DfSysObject so, File file, byte[] bytes, String format, int page, String modifier, int rendition) throws DfException {
        IDfSession s = so.getSession();
        IDfPersistentObject c = s.newObject("dmr_content");
        IDfFormat f = DfFormat.byName(s, format);
        String ext = f != null && f.getDOSExtension().length() > 0 ? "." + f.getDOSExtension() : "";
        File dir = Store.session(s).repository().contentDir();
        File target = new File(dir, c.getObjectId().getId() + ext);
        try {
            dir.mkdirs();
            if (file != null) Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else Files.write(target.toPath(), bytes);
        } catch (IOException e) {
            throw DfException.of("DM_CONTENT_E_CANT_STORE", String.valueOf(e.getMessage()));
        }
        c.appendId("parent_id", so.getObjectId());
        c.setInt("page", page);
        c.setString("full_format", format);
        c.setString("page_modifier", modifier == null ? "" : modifier);
        c.setInt("rendition", rendition);
        c.setInt("content_size", (int) target.length());
        // This stub keeps the stored copy's own path in set_file, with every file in one content
        // folder named after the content id. In Documentum, set_file records the file name given
        // when the content was set, and the stored file is found through storage_id and
        // data_ticket.
        c.setString("set_file", target.getAbsolutePath());
        c.setTime("set_time", new DfTime());
        c.save();
        return c;
    }

    /** Ids of the object's content rows: rendition 0 primary, -1 renditions, null any. */
    private static List<String> rows(DfSysObject so, Integer rendition, Integer page, String format, String modifier) throws DfException {
        StringBuilder sql = new StringBuilder("select c.r_object_id from dmr_content_s c, dmr_content_r r"
                + " where c.r_object_id = r.r_object_id and r.parent_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(so.getObjectId().getId());
        if (rendition != null) sql.append(rendition == 0 ? " and c.rendition = 0" : " and c.rendition <> 0");
        if (page != null) { sql.append(" and c.page = ?"); args.add(page); }
        if (format != null && format.length() > 0) { sql.append(" and c.full_format = ?"); args.add(format); }
        if (modifier != null && modifier.length() > 0) { sql.append(" and c.page_modifier = ?"); args.add(modifier); }
        sql.append(" order by c.rendition, c.r_object_id");
        return Store.strings(so.getSession(), sql.toString(), args.toArray());
    }

    /** The content row for a format (primary content first, then renditions), or null. */
    public static String find(DfSysObject so, String format, int page, String modifier) throws DfException {
        List<String> l = rows(so, null, page, format, modifier);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Copies a content file to fileName (a file or a folder), or to a temporary file when null; returns the path. */
    public static String export(DfSysObject so, String fileName, String format, int page, String modifier) throws DfException {
        String id = find(so, format, page, modifier);
        if (id == null) throw DfException.of("DM_SYSOBJECT_E_NO_CONTENT", "No content of format '"
                + (format == null ? so.getContentType() : format) + "' for " + so.getObjectId().getId());
        String src = Store.first(so.getSession(), "select set_file from dmr_content_s where r_object_id = ?", id);
        File source = new File(src);
        String ext = src.lastIndexOf('.') > src.lastIndexOf(File.separatorChar) ? src.substring(src.lastIndexOf('.')) : "";
        File target;
        if (fileName == null || fileName.length() == 0) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "dfc-export");
            dir.mkdirs();
            target = new File(dir, so.getObjectId().getId() + "_" + id + ext);
        } else {
            target = new File(fileName);
            if (target.isDirectory()) target = new File(target, so.getObjectName().replaceAll("[\\\\/:*?\"<>|]", "_") + ext);
        }
        try {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw DfException.of("DM_CONTENT_E_CANT_READ", String.valueOf(e.getMessage()));
        }
        return target.getAbsolutePath();
    }

    public static void addRendition(DfSysObject so, File file, String format, int page, String modifier) throws DfException {
        readable(file);
        detach(so, rows(so, -1, page, format, modifier == null ? "" : modifier));
        create(so, file, null, format, page, modifier, 1);
    }

    public static void removeRendition(DfSysObject so, String format) throws DfException {
        detach(so, rows(so, -1, null, format, null));
    }

    public static void removePrimaryPage(DfSysObject so, int page) throws DfException {
        detach(so, rows(so, 0, page, null, null));
        if (page == 0) {
            so.setId("i_contents_id", DfId.DF_NULLID);
            so.setInt("r_content_size", 0);
        }
        so.setInt("r_page_cnt", Math.max(0, so.getInt("r_page_cnt") - 1));
    }

    private static final String KEY = "select rendition, page, full_format, page_modifier from dmr_content_s where r_object_id = ?";

    /** Gives the new object the content rows of the old one (shared, or copied) for the pages and renditions it has not replaced. */
    public static void copyMissing(DfSysObject from, DfSysObject to, boolean share) throws DfException {
        IDfSession s = from.getSession();
        for (String id : rows(from, null, null, null, null)) {
            List<String> key = Store.row(s, KEY, id);
            boolean taken = false;
            for (String other : rows(to, null, null, null, null)) taken |= key.equals(Store.row(s, KEY, other));
            if (taken) continue;
            IDfPersistentObject c = s.getObject(new DfId(id));
            if (share) {
                c.appendId("parent_id", to.getObjectId());
                c.save();
            } else {
                create(to, new File(c.getString("set_file")), null, c.getString("full_format"), c.getInt("page"),
                        c.getString("page_modifier"), c.getInt("rendition"));
            }
        }
        List<String> primary = rows(to, 0, 0, null, null);
        if (!primary.isEmpty() && to.getContentsId().isNull()) to.setId("i_contents_id", new DfId(primary.get(0)));
    }

    /** Removes the object from the parents of each of its content rows (when it is destroyed). */
    public static void detachAll(IDfSession s, String objectId) throws DfException {
        for (String id : Store.strings(s, "select distinct r_object_id from dmr_content_r where parent_id = ?", objectId)) detach(s, id, objectId);
    }

    private static void detach(DfSysObject so, List<String> contentIds) throws DfException {
        for (String id : contentIds) detach(so.getSession(), id, so.getObjectId().getId());
    }

    /** Takes the parent off the content row; a row without parents is destroyed with its file. */
    private static void detach(IDfSession s, String contentId, String parentId) throws DfException {
        IDfPersistentObject c = s.getObject(new DfId(contentId));
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < c.getValueCount("parent_id"); i++) {
            String p = c.getRepeatingId("parent_id", i).getId();
            if (!p.equals(parentId)) keep.add(p);
        }
        if (keep.isEmpty()) {
            String file = c.getString("set_file");
            c.destroy();
            if (file.length() > 0) new File(file).delete();
            return;
        }
        c.removeAll("parent_id");
        for (String p : keep) c.appendId("parent_id", new DfId(p));
        c.save();
    }
}
