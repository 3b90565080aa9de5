/*
 * Turns an Outlook .msg compound file into a MailMessage by reading named property streams out of
 * POI directory entries. parseMsg opens the file and hands its root to parse, which fills subject,
 * sender, sent date, recipients and body, and calls readAttachment for each attachment directory.
 * An attachment that holds a mail goes back through parse, so attached mails nest to any depth.
 * Strings and binaries come from one stream per property through getBytes, while fixed-size values
 * are found by scanning the shared properties stream in getFixed.
 */
package com.emc.common.java.javamail;

import com.emc.common.java.javamail.attachment.FileAttachment;
import com.emc.common.java.javamail.attachment.MsgAttachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.IOUtils;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads Outlook .msg files (an OLE2 compound file of MAPI properties): subject, sender,
 * recipients, sent date, plain text or HTML body, attached files and attached mails.
 */
public class OutlookMsgParser implements IMailMessageParser {

    /**
     * Property streams are named with this prefix plus four hex digits of id and four of type, as
     * getBytes builds them.
     */
    private static final String STRING_PREFIX = "__substg1.0_";
    private static final String PROPERTIES = "__properties_version1.0";
    private static final String RECIPIENT_PREFIX = "__recip_version1.0_";
    private static final String ATTACHMENT_PREFIX = "__attach_version1.0_";

    @Override
    public MailMessage parseMsg(final String fileName) throws IOException {
        // The file is opened read-only and closed when parse returns; every value kept is first
        // read into new strings or byte arrays, so the result does not depend on the closed file
        // system.
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), true)) {
            return parse(fs.getRoot(), 32);
        }
    }

    /**
     * @param headerSize size of the header of the fixed-size properties stream: 32 for the
     *            file, 24 for an attached mail
     */
    private MailMessage parse(final DirectoryEntry dir, final int headerSize) throws IOException {
        final MailMessage result = new MailMessage();
        result.setSubject(getString(dir, 0x0037));
        final String senderName = getString(dir, 0x0C1A);
        // The address from 0x5D01 wins; 0x0C1F is read only when 0x5D01 has neither string type.
        String senderAddress = getString(dir, 0x5D01);
        if (senderAddress == null) {
            senderAddress = getString(dir, 0x0C1F);
        }
        // toAddress gives null for a missing, empty or unparsable address, so From may stay null.
        result.setFrom(toAddress(senderAddress, senderName));
        final Long submitTime = getFixed(dir, 0x0039, headerSize);
        if (submitTime != null) {
            // The value counts 100-nanosecond steps: dividing by 10000 gives milliseconds and the
            // subtraction moves them onto the Java epoch, so 116444736000000000 becomes 0.
            result.setSendDate(new Date(submitTime / 10000L - 11644473600000L));
        }
        final List<InternetAddress> to = new ArrayList<InternetAddress>();
        final List<InternetAddress> cc = new ArrayList<InternetAddress>();
        final List<InternetAddress> bcc = new ArrayList<InternetAddress>();
        // Recipient and attachment directories are told apart by name prefix; any other entry is
        // skipped.
        for (final Entry entry : dir) {
            if (entry.isDirectoryEntry() && entry.getName().startsWith(RECIPIENT_PREFIX)) {
                final DirectoryEntry recipient = (DirectoryEntry) entry;
                String address = getString(recipient, 0x39FE);
                if (address == null) {
                    address = getString(recipient, 0x3003);
                }
                final InternetAddress internet = toAddress(address, getString(recipient, 0x3001));
                if (internet != null) {
                    // Recipient properties streams are read with an 8-byte header; type 2 goes to
                    // Cc, 3 to Bcc, and anything else, including a missing type, to To.
                    final Long type = getFixed(recipient, 0x0C15, 8);
                    (type != null && type == 2 ? cc : type != null && type == 3 ? bcc : to).add(internet);
                }
            } else if (entry.isDirectoryEntry() && entry.getName().startsWith(ATTACHMENT_PREFIX)) {
                readAttachment((DirectoryEntry) entry, result);
            }
        }
        // Empty lists still give empty arrays, so To, Cc and Bcc are never null after parse.
        result.setTo(to.toArray(new InternetAddress[0]));
        result.setCc(cc.toArray(new InternetAddress[0]));
        result.setBcc(bcc.toArray(new InternetAddress[0]));
        // The plain text body wins; HTML is looked up only when it is absent.
        final String text = getString(dir, 0x1000);
        if (text != null) {
            result.setContent(text, false);
        } else {
            // HTML stored as binary is decoded as UTF-8; otherwise the string forms of the same id
            // are tried, and with neither the body becomes "" and is not marked HTML.
            final byte[] html = getBytes(dir, 0x1013, 0x0102);
            final String htmlString = html != null ? new String(html, StandardCharsets.UTF_8) : getString(dir, 0x1013);
            result.setContent(htmlString == null ? "" : htmlString, htmlString != null);
        }
        return result;
    }

    private void readAttachment(final DirectoryEntry attachment, final MailMessage result) throws IOException {
        final String embedded = STRING_PREFIX + "3701000D";
        // An attached mail is a directory under id 3701 with type 000D; it is parsed with a
        // 24-byte header and is not also kept as a file.
        if (attachment.hasEntry(embedded) && attachment.getEntry(embedded).isDirectoryEntry()) {
            result.getAttachments().add(new MsgAttachment(parse((DirectoryEntry) attachment.getEntry(embedded), 24)));
            return;
        }
        // The name from 0x3707 is preferred, falling back to 0x3704.
        String name = getString(attachment, 0x3707);
        if (name == null) {
            name = getString(attachment, 0x3704);
        }
        final byte[] data = getBytes(attachment, 0x3701, 0x0102);
        // An attachment lacking either a name or its binary data is dropped without error.
        if (name != null && data != null) {
            result.getAttachments().add(new FileAttachment(name, data));
        }
    }

    /** A string property: UTF-16 (type 001F) or 8-bit (type 001E). */
    private static String getString(final DirectoryEntry dir, final int id) throws IOException {
        // UTF-16 is tried before 8-bit; trimNul cuts both at the first NUL so trailing terminators
        // vanish.
        byte[] data = getBytes(dir, id, 0x001F);
        if (data != null) {
            return trimNul(new String(data, StandardCharsets.UTF_16LE));
        }
        data = getBytes(dir, id, 0x001E);
        return data == null ? null : trimNul(new String(data, Charset.forName("windows-1252")));
    }

    private static byte[] getBytes(final DirectoryEntry dir, final int id, final int type) throws IOException {
        // For id 0x0037 and type 0x001F this gives __substg1.0_0037001F.
        final String name = String.format("%s%04X%04X", STRING_PREFIX, id, type);
        // A missing name, or one that is a directory, gives null instead of an exception.
        if (!dir.hasEntry(name) || !dir.getEntry(name).isDocumentEntry()) {
            return null;
        }
        return read(dir, name);
    }

    /**
     * The 8-byte value of a fixed-size property in the properties stream: 16-byte entries
     * (type, id, flags, value) after a header.
     */
    private static Long getFixed(final DirectoryEntry dir, final int id, final int headerSize) throws IOException {
        if (!dir.hasEntry(PROPERTIES)) {
            return null;
        }
        // The whole stream is read again on every call.
        final ByteBuffer buffer = ByteBuffer.wrap(read(dir, PROPERTIES)).order(ByteOrder.LITTLE_ENDIAN);
        // Scans 16-byte entries from the header end (32, 48, 64... for a file) and stops when
        // fewer than 16 bytes remain; the first entry with a matching id wins.
        for (int pos = headerSize; pos + 16 <= buffer.limit(); pos += 16) {
            final int tag = buffer.getInt(pos);
            if ((tag >>> 16) == id) {
                // The tag's high 16 bits are the id and its low 16 the type; type 0003 is read as
                // a 4-byte int, any other type as the full 8 bytes at offset 8.
                return (tag & 0xFFFF) == 0x0003 ? (long) buffer.getInt(pos + 8) : buffer.getLong(pos + 8);
            }
        }
        return null;
    }

    private static byte[] read(final DirectoryEntry dir, final String name) throws IOException {
        final DocumentEntry entry = (DocumentEntry) dir.getEntry(name);
        // The array is sized from the entry and filled by IOUtils.read, which keeps reading until
        // it is full or the stream ends.
        final byte[] result = new byte[entry.getSize()];
        try (InputStream in = new DocumentInputStream(entry)) {
            IOUtils.read(in, result);
        }
        return result;
    }

    private static String trimNul(final String value) {
        final int nul = value.indexOf('\0');
        return nul < 0 ? value : value.substring(0, nul);
    }

    private static InternetAddress toAddress(final String address, final String personal) {
        if (address == null || address.length() == 0) {
            return null;
        }
        try {
            // false turns off strict parsing; a failure in parsing or in setting the personal name
            // yields null, which callers treat as no address.
            final InternetAddress result = new InternetAddress(address, false);
            if (personal != null) {
                result.setPersonal(personal, "UTF-8");
            }
            return result;
        } catch (final AddressException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
