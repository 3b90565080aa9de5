/*
 * Converts parsed mail messages into MIME files and reads or strips the file attachments of mail
 * objects stored in a Documentum repository. getMailMessage picks a parser from the object's
 * available content or renditions, and the retrieve and remove methods start from its result.
 * transformMailMessageToFile builds the MIME tree through setAttachmentPart, setHtmlText and
 * setContent, which must run in that order because each fills multiparts the next one reads.
 * Attachments are written to folders under a "tmpMailDir" directory in the staging location or the
 * JVM temp directory. Folders named by document id are kept so that
 * retrieveFileAttachmentFromExtractDir can find them later, and cleanupExtractDir removes them.
 */
package com.emc.common.java.javamail;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2ContentManager;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfObjectUtil;
import com.emc.common.java.javamail.attachment.Attachment;
import com.emc.common.java.javamail.attachment.FileAttachment;
import com.emc.common.java.javamail.attachment.MsgAttachment;
import com.emc.common.java.utils.FileUtil;
import com.emc.common.java.utils.StringUtil;
import com.emc.d2.api.config.mailattachment.D2MailAttachmentConfig;
import com.emc.d2.api.config.mailattachment.ID2MailAttachmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class MailUtils {

	private static final Logger LOG = C6Logger.getAPILogger(MailUtils.class);

	public static final String CHARSET_DEFAULT = "charset=UTF-8";

	public static final String MAIL_DIR = "tmpMailDir";

	public MailUtils() {
	}
	/**
	 * Joins the addresses with "; " as the separator.
	 */
	public static String formatInternetAddress(InternetAddress[] addrList) {
		return MailUtils.formatInternetAddress(addrList, "; ");
	}

	/**
	 * An empty array gives an empty string. The separator only goes between entries, so two
	 * addresses give "A <a>; B <b>" with nothing trailing.
	 */
	public static String formatInternetAddress(InternetAddress[] addrList, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < addrList.length; ++i) {
			InternetAddress addr = addrList[i];
			if (i != 0) {
				sb.append(separator);
			}
			sb.append(MailUtils.formatInternetAddress(addr));
		}
		return sb.toString();
	}

	public static String formatInternetAddress(InternetAddress intAddr) {
		// A missing personal name or address becomes an empty string, so an address with no name
		// comes out as " <addr>" with a leading space.
		String name = intAddr.getPersonal() == null ? "" : intAddr.getPersonal();
		String addr = intAddr.getAddress() == null ? "" : intAddr.getAddress();
		return name + " <" + addr + ">";
	}

	public static void transformMailMessageToFile(MailMessage msg, File file) throws MessagingException, IOException {
		// Keeps the attachments and uses a numbered temp folder, which is deleted after writing.
		MailUtils.transformMailMessageToFile(msg, file, true, null);
	}

	public static void transformMailMessageToFile(MailMessage msg, File file, boolean keepAttachment, String newDocId) throws MessagingException, IOException {
		MailUtils.transformMailMessageToFile(msg, file, keepAttachment, newDocId, null);
	}
	/**
	 * The temp folder depends on the arguments. Passing newDocId puts the attachments in a folder
	 * named after it and keeps that folder. Passing null gives a fresh numbered folder that is
	 * deleted at the end. With keepAttachment false, no attachment files are written at all.
	 */
	public static void transformMailMessageToFile(MailMessage msg, File file, boolean keepAttachment, String newDocId, String contentStagingLocation) throws MessagingException, IOException {
		// Set a Default Mailcap Command Map.
		MailcapCommandMap mailcap = new MailcapCommandMap();
		// This replaces the process-wide default command map on every call, so it affects every
		// other JavaMail user in the same JVM.
		CommandMap.setDefaultCommandMap(mailcap);
		Properties p = System.getProperties();
		javax.mail.Session session = javax.mail.Session.getInstance(p);
		MimeMessage emlMsg = new MimeMessage(session);
		if (msg.getSubject() != null) {
			emlMsg.setSubject(msg.getSubject());
		}
		if (msg.getFrom() != null) {
			emlMsg.setFrom(msg.getFrom());
		}
		if (msg.getTo() != null) {
			emlMsg.setRecipients(Message.RecipientType.TO, msg.getTo());
		}
		if (msg.getCc() != null) {
			emlMsg.setRecipients(Message.RecipientType.CC, msg.getCc());
		}
		if (msg.getBcc() != null) {
			emlMsg.setRecipients(Message.RecipientType.BCC, msg.getBcc());
		}
		if (msg.getReplyTo() != null) {
			emlMsg.setReplyTo(msg.getReplyTo());
		}
		if (msg.getSendDate() != null) {
			emlMsg.setSentDate(msg.getSendDate());
		}
		// The value is already "charset=UTF-8", so later content types read "text/html;
		// charset=UTF-8".
		String charset = CHARSET_DEFAULT;
		// Custom headers are set after subject, from, recipients and date, so a header with the
		// same name replaces the value set above. Entries with a null key are skipped.
		if (msg.getHeaders() != null) {
			Map header = msg.getHeaders();
			Iterator<Map.Entry<String, String>> it = header.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				String key = e.getKey();
				if (key != null) {
					String value = e.getValue();
					LOG.debug("Header Key {} with value {}", key, value);
					emlMsg.setHeader(key, value);
				}
			}
		}
		// Inline images go in the related part, downloadable files in the mixed part, and the HTML
		// body in the alternative part. setContent later decides which of these becomes the
		// message content.
		MimeMultipart relatedPart = new MimeMultipart("related");
		MimeMultipart attachmentPart = new MimeMultipart("mixed");
		MimeMultipart alternativePart = new MimeMultipart("alternative");
		String body = (String) msg.getContent();
		boolean html = msg.isHtml();
		List<Attachment> files = msg.getAttachments();
		File tempDir = null;
		// A null attachment list skips creating any folder, so tempDir stays null.
		if (null != files && keepAttachment) {
			if (newDocId != null) {
				tempDir = createTempDirectoryForId(newDocId, contentStagingLocation);
			} else {
				tempDir = createTempDirectory(contentStagingLocation);
			}
			setAttachmentPart(files, relatedPart, attachmentPart, body, html, tempDir, contentStagingLocation);
		}
		// The HTML must be added after setAttachmentPart, because setHtmlText reads how many
		// inline images the related part already holds.
		if ((html) && (null != body)) {
			setHtmlText(relatedPart, alternativePart, body, charset);
		}
		setContent(emlMsg, alternativePart, attachmentPart, body, charset);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			emlMsg.writeTo(fos);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOG.error("{}", e);
				}
			}
		}
		// The condition repeats the one that created the folder, so only a numbered folder is
		// removed. An id folder stays on disk for retrieveFileAttachmentFromExtractDir and
		// cleanupExtractDir.
		if (files != null && keepAttachment && newDocId == null) {
			FileUtils.deleteDirectory(tempDir);
		}
	}

	/**
	 * Save attached file to a temporary directory, so that we can embed it to a MimeBodyPart
	 *
	 * @param attachmentFiles
	 * @param relatedPart
	 * @param attachmentPart
	 * @param body
	 * @param htmlText
	 * @param tempDirectory
	 * @throws MessagingException
	 * @throws IOException
	 */
	private static void setAttachmentPart(List<Attachment> attachmentFiles, MimeMultipart relatedPart, MimeMultipart attachmentPart, String body, boolean htmlText, File tempDirectory, String contentStagingLocation) throws MessagingException, IOException {
		// create a directory for the temp file(s)
		File tempDir = tempDirectory;
		// Only reached when the caller passes no folder, so a fresh numbered one is made here.
		if (tempDir == null) {
			tempDir = createTempDirectory(contentStagingLocation);
		}
		// Only FileAttachment entries are written. Attachments of any other type, such as embedded
		// messages, are left out of the output.
		for (Attachment attachment : attachmentFiles) {
			if (attachment instanceof FileAttachment) {
				FileAttachment fa = (FileAttachment) attachment;
				String fileName = fa.getLongFilename();
				// FilenameUtils.getName drops every directory part of the name. The canonical
				// parent check then rejects any name whose resolved file does not sit directly
				// inside tempDir.
				File attchFile = new File(tempDir, FilenameUtils.getName(fileName));
				File attchParent = attchFile.getCanonicalFile().getParentFile();
				if (attchParent == null || !attchParent.equals(tempDir.getCanonicalFile())) {
					throw new IOException("Invalid attachment file name: " + fileName);
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(attchFile);
					fos.write(fa.getData());
					fos.flush();
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
				//Create a bodypart out of it
				MimeBodyPart messageFilePart = new MimeBodyPart();
				messageFilePart.attachFile(attchFile);
				// Create part for the attachments.
				if ((htmlText) && (null != body) && (body.matches("(?s).*<img[^>]*src=[\"|']?cid:([\"|']?\\Q" + fileName + "\\E[\"|']?)[^>]*>.*"))) {
					messageFilePart.setDisposition("inline");
					messageFilePart.setHeader("Content-ID", '<' + fileName + '>');
					// Attach the part to the container.
					relatedPart.addBodyPart(messageFilePart);
				} else {
					messageFilePart.setDisposition("attachment");
					attachmentPart.addBodyPart(messageFilePart);
				}
			}
		}
	}

	/**
	 * With inline images, the HTML goes first in the related part, and that whole part is wrapped
	 * as one entry of the alternative part. Without inline images, the HTML is added to the
	 * alternative part directly. No plain-text version is added in either case.
	 */
	private static void setHtmlText(MimeMultipart related, MimeMultipart alternative, String body, String charset) throws MessagingException {
		BodyPart htmlText = new MimeBodyPart();
		htmlText.setContent(body, "text/html; " + charset);
		if (0 != related.getCount()) {
			related.addBodyPart(htmlText, 0);
			MimeBodyPart tmp = new MimeBodyPart();
			tmp.setContent(related);
			alternative.addBodyPart(tmp);
		} else {
			alternative.addBodyPart(htmlText);
		}
	}

	/**
	 * There are three layouts. With attachments, the root is mixed and the alternative tree or a
	 * plain-text body goes first. With no attachments but HTML, the root is alternative. Otherwise
	 * the root is a plain text body. For example, HTML plus one PDF gives mixed[alternative[html],
	 * pdf].
	 */
	private static void setContent(Message message, MimeMultipart alternative, MimeMultipart attachment, String body, String charset) throws MessagingException {
		if (0 != attachment.getCount()) {
			// With attachments and a non-HTML body, the alternative part is empty, so the body is
			// added as text/plain ahead of the files.
			if ((0 != alternative.getCount()) && (null != body)) {
				MimeBodyPart tmp = new MimeBodyPart();
				tmp.setContent(alternative);
				attachment.addBodyPart(tmp, 0);
			} else if (null != body) {
				BodyPart plainText = new MimeBodyPart();
				plainText.setContent(body, "text/plain; " + charset);
				attachment.addBodyPart(plainText, 0);
			}
			message.setContent(attachment);
		} else if (0 != alternative.getCount()) {
			message.setContent(alternative);
		} else {
			message.setText(body);
		}
	}

	/**
	 * The base folder is the staging location when one is given, otherwise the JVM temp directory.
	 */
	private static File createTempDirectory(String contentStagingLocation) throws IOException {
		String separator = System.getProperty("file.separator");
		String tempDirName = System.getProperty("java.io.tmpdir") + separator + MAIL_DIR + separator;
		if ((null != contentStagingLocation) && (!contentStagingLocation.isEmpty())) {
			tempDirName = contentStagingLocation + separator + MAIL_DIR + separator;
		}
		tempDirName = FilenameUtils.normalize(tempDirName);
		// Looks for the first free number. If tmpMailDir/0 and tmpMailDir/1 already exist,
		// tmpMailDir/2 is created. Between the exists check and forceMkdir, another process could
		// take the same name.
		int i = 0;
		File tempDir = new File(tempDirName + i);
		while (tempDir.exists()) {
			i++;
			tempDir = new File(tempDirName + i);
		}
		FileUtils.forceMkdir(tempDir);
		return tempDir;
	}

	/**
	 * Only builds the path, using the same base rules as createTempDirectory; nothing is created
	 * on disk. Both the writer and the reader of id folders call this, so they resolve to the same
	 * folder.
	 */
	public static File getTempDirectoryForId(String newDocId, String contentStagingLocation) throws IOException {
		String separator = System.getProperty("file.separator");
		String tempDirName = System.getProperty("java.io.tmpdir") + separator + MAIL_DIR + separator;
		if ((null != contentStagingLocation) && (!contentStagingLocation.isEmpty())) {
			tempDirName = contentStagingLocation + separator + MAIL_DIR + separator;
		}
		tempDirName = FilenameUtils.normalize(tempDirName);
		return new File(tempDirName + newDocId);
	}

	private static File createTempDirectoryForId(String newDocId, String contentStagingLocation) throws IOException {
		File tempDir = getTempDirectoryForId(newDocId, contentStagingLocation);
		FileUtils.forceMkdir(tempDir);
		return tempDir;
	}

	/**
	 * Never throws. A null or empty name, a missing resource or a load error all return the
	 * Properties object as it stands, which may be empty.
	 */
	public static Properties getResourcesDefaultProperties(String propertiesFileName) {
		Properties properties = new Properties();
		if (propertiesFileName == null || propertiesFileName.length() == 0) {
			return properties;
		}

		InputStream stream = null;
		try {
			// The context class loader expects a name without a leading slash. The fallback below
			// adds "/" so that Class.getResourceAsStream treats the name as absolute.
			stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertiesFileName);
		} catch (Exception e) {
			LOG.error("{}",e);
		}
		try {
			if (stream == null) {
				stream = Thread.currentThread().getClass().getResourceAsStream("/" + propertiesFileName);
			}
			if (stream == null) {
				return properties;
			}
			properties.load(stream);
			LOG.debug("Key_Value parameters present in properties file :: " + properties.entrySet());
		}
		catch (MissingResourceException ex) {
			//do nothing
		}
		catch (IOException e) {
			LOG.error("{}", e);
		}
		catch (Exception e) {
			LOG.error("{}", e);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return properties;
	}
	/**
	 * Throws ClassCastException if the id does not refer to a sysobject. Returns an empty list
	 * when no parser or content is found. Embedded messages are listed as subject + ".msg", which
	 * is the same name retrieveFileAttachment compares against.
	 */
	public static List<String> retrieveFileAttachmentNames(IDfSession session, IDfId messageId, String formatName) throws DfException, IOException {
		LOG.debug("retrieveFileAttachmentNames() id={}", messageId);
		List<String> attachFilenames = new ArrayList<String>();
		IDfSysObject mailObject = (IDfSysObject) session.getObject(messageId);
		MailMessage message = getMailMessage(mailObject, formatName);
		if (message == null) {
			return attachFilenames;
		}
		List<Attachment> attachments = message.getAttachments();
		for (Attachment attachment : attachments) {
			if (attachment instanceof FileAttachment) {
				FileAttachment fa = (FileAttachment) attachment;
				attachFilenames.add(fa.getLongFilename());
			} else if (attachment instanceof MsgAttachment) {
				MsgAttachment msg = (MsgAttachment) attachment;
				attachFilenames.add(msg.getMessage().getSubject() + ".msg");
			}
		}
		return attachFilenames;
	}
	public static void removeFileAttachment(IDfSession session, IDfId messageId, String formatName) throws DfException, IOException, MessagingException {
		removeFileAttachment(session, messageId, formatName, null);
	}
	/**
	 * Setting keepAttachment to false leaves every attachment out, so the file holds only the
	 * headers and the body.
	 */
	public static void removeFileAttachment(IDfSession session, IDfId messageId, String formatName, String contentStagingLocation) throws DfException, IOException, MessagingException {
		IDfSysObject mailObject = (IDfSysObject) session.getObject(messageId);
		MailMessage message = getMailMessage(mailObject, formatName);
		if (message == null) {
			return;
		}
		File d2MailFile = null;
		if (StringUtil.isNullOrEmpty(contentStagingLocation)) {
			d2MailFile = FileUtil.createTempFile(formatName);
		} else {
			d2MailFile = FileUtil.createTempFile(formatName, new File(contentStagingLocation));
		}
		MailUtils.transformMailMessageToFile(message, d2MailFile, false, null, contentStagingLocation);
		if (d2MailFile != null && mailObject != null) {
			// If the primary content has the same format, it is overwritten. If a rendition has
			// that format, the old rendition is removed and saved before the new one is added. If
			// neither matches, the object is saved without any content change.
			if (mailObject.getContentType().equals(formatName)) {
				mailObject.setFile(d2MailFile.toString());
			} else if (DfObjectUtil.hasRendition(mailObject, formatName)) {
				mailObject.removeRendition(formatName);
				mailObject.save();
				mailObject.addRendition(d2MailFile.toString(), formatName);
			}
			mailObject.save();
			// The temp file is deleted only after save, because setFile and addRendition read it
			// from disk.
			FileUtil.deleteQuietly(d2MailFile);
		}
	}
	public static File retrieveFileAttachment(IDfSession session, IDfId messageId, String attachmentFileName, String formatName) throws DfException, IOException {
		return retrieveFileAttachment(session, messageId, attachmentFileName, formatName, null);
	}
	/**
	 * Returns a new temp file holding the data of the first FileAttachment whose name exactly
	 * equals attachmentFileName, or null if none matches. attachmentFileName must not be null,
	 * since equals is called on it. An embedded message with a matching name is only logged, so
	 * the method still returns null for it.
	 */
	public static File retrieveFileAttachment(IDfSession session, IDfId messageId, String attachmentFileName, String formatName, String contentStagingLocation) throws DfException, IOException {
		LOG.debug("retrieveFileAttachment() id={} attachment={}", messageId, attachmentFileName);
		File attachFile = null;
		IDfSysObject mailObject = (IDfSysObject) session.getObject(messageId);
		MailMessage message = getMailMessage(mailObject, formatName);
		if (message == null) {
			return null;
		}
		List<Attachment> attachments = message.getAttachments();
		for (Attachment attachment : attachments) {
			if (attachment instanceof FileAttachment) {
				FileAttachment fa = (FileAttachment) attachment;
				String fileName = fa.getLongFilename();
				if (attachmentFileName.equals(fileName)) {
					LOG.debug(" found FileAttachment: {}", attachmentFileName);
					// Derives the temp file suffix from the name. "report.pdf" gives ".pdf".
					// "README" gives -1, and a name like ".cfg" gives 0, so both end up with an
					// empty suffix because the test requires a dot after the first character.
					int iExt = fileName.lastIndexOf(".");
					String sExt = null;
					if (iExt > 0 && iExt < fileName.length()) {
						sExt = fileName.substring(iExt);
					}
					if (sExt == null) {
						sExt = "";
					}
					if (StringUtil.isNullOrEmpty(contentStagingLocation)) {
						attachFile = FileUtil.createTempFile(sExt);
					} else {
						attachFile = FileUtil.createTempFile(sExt, new File(contentStagingLocation));
					}
					FileOutputStream fos = null;

					try {
						fos = new FileOutputStream(attachFile);
						fos.write(fa.getData());
						fos.flush();
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
					break;
				}
			} else if (attachment instanceof MsgAttachment) {
				MsgAttachment msg = (MsgAttachment) attachment;
				if (attachmentFileName.equals(msg.getMessage().getSubject() + "." + "msg")) {
					LOG.debug(" found MsgAttachment: {}", attachmentFileName);
				}
			}
		}
		return attachFile;
	}
	public static File retrieveFileAttachmentFromExtractDir(IDfSession session, IDfId messageId, String attachmentFileName, String formatName) throws DfException, IOException {
		return retrieveFileAttachmentFromExtractDir(session, messageId, attachmentFileName, formatName, null);
	}
	/**
	 * This Api return the file added as an attachment in a mail.
	 *
	 * @param session                  : Dtcm session.
	 * @param messageId                : Email Id.
	 * @param attachmentFileName      : Name of the attachment.
	 * @param formatName              : Email format : "msg", "eml","html",etc..
	 * @param contentStagingLocation: Content Staging Location to store the extracted mime bodies.
	 * @return File
	 * @throws DfException
	 * @throws IOException
	 */
	public static File retrieveFileAttachmentFromExtractDir(IDfSession session, IDfId messageId, String attachmentFileName, String formatName, String contentStagingLocation) throws DfException, IOException {
		LOG.debug("retrieveFileAttachmentFromExtractDir() id={} attachment={}", messageId, attachmentFileName);
		String separator = System.getProperty("file.separator");
		File attachFile = null;
		File tempDir = getTempDirectoryForId(messageId.toString(), contentStagingLocation);
		if (tempDir == null) {
			return null;
		}
		// list returns null when the folder does not exist, which covers a message that was never
		// extracted.
		String[] fileNames = tempDir.list();
		if (fileNames == null) {
			return null;
		}
		for (String name : fileNames) {
			if (name.equals(attachmentFileName)) {
				LOG.debug(" found: {}", attachmentFileName);
				attachFile = new File(tempDir.getPath() + separator + attachmentFileName);
				break;
			}
		}
		return attachFile;
	}
	/**
	 * Deletes the file, then deletes its folder only if the folder is now empty, so other
	 * extracted attachments of the same message are kept.
	 */
	public static void cleanupExtractDir(File file) {
		try {
			File dir = new File(file.getParent());
			file.delete();
			String[] filenames = dir.list();
			if (filenames != null && filenames.length == 0) {
				FileUtils.deleteDirectory(dir);
			}
		} catch (IOException e) {
			LOG.warn("cleanupExtractDir ", e);
		}
	}
	/**
	 * Sources are tried in a fixed order: "msg" content with the Outlook parser, then "eml"
	 * content, then content or a rendition named formatName with the EML parser. Only after all
	 * three fail does it fall back to the configured attachment rendition format.
	 */
	public static MailMessage getMailMessage(IDfSysObject mailObject, String formatName) throws DfException, IOException {
		String mailFileLocation = null;
		IMailMessageParser parser = null;
		if (DfObjectUtil.hasContent(mailObject, "msg")) {
			mailFileLocation = D2ContentManager.getFileEx(mailObject, null, "msg", 0, false);
			parser = new OutlookMsgParser();
		} else if (DfObjectUtil.hasContent(mailObject, "eml")) {
			mailFileLocation = D2ContentManager.getFileEx(mailObject, null, "eml", 0, false);
			parser = new EmlParser();
		} else if (formatName != null && (DfObjectUtil.hasContent(mailObject, formatName) || DfObjectUtil.hasRendition(mailObject, formatName))) {
			mailFileLocation = D2ContentManager.getFileEx(mailObject, null, formatName, 0, false);
			parser = new EmlParser();
		} else {
			// fall back to the rendition format configured for mail attachments
			ID2MailAttachmentConfig mailAttachmentConfig = D2MailAttachmentConfig.getInstance(mailObject.getSession());
			if (mailAttachmentConfig != null) {
				String renditionFormat = mailAttachmentConfig.getRenditionFormat();
				// The recursive call passes renditionFormat as formatName, so when the second pass
				// also fails this check sees equal formats and returns null. That stops the
				// recursion after a single extra level.
				if (renditionFormat == null || renditionFormat.equals(formatName)) return null;
				return getMailMessage(mailObject, renditionFormat);
			}
		}
		// Reached only when one of the first three branches picked a source. A null configuration
		// also falls through here and returns null.
		if (mailFileLocation != null && parser != null) {
			return parser.parseMsg(mailFileLocation);
		}
		return null;
	}
}
