/* Stand-in for the repository server: its mail method dm_event_sender, written from the callers in this project. */
package com.documentum.fc.client.impl.session;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfUser;
import com.documentum.fc.client.impl.repo.Repository;
import com.documentum.fc.common.DfId;
import com.documentum.fc.methodserver.IDfMethod;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * dm_event_sender: its arguments are positional values in the order of NAMES (web_server_port after
 * web_server when there is one value more). Mails one plain message, subject "event - object name"
 * (object_name, else the package's), body message_text, to the user_address of recipient_name (or a
 * login name in recipient_login_name), else to mail_user_name, through smtp_server, else
 * dm_server_config's smtp_server ("host" or "host:port").
 */
public final class EventSenderMethod implements IDfMethod {
    private static final List<String> NAMES = Arrays.asList("docbase_name", "due_date", "event_name", "message_text", "object_name",
        "package_id", "planned_start_date", "task_priority", "router_id", "router_name", "sender_name", "supervisor_name", "task_name",
        "task_number", "recipient_login_name", "recipient_name", "platform", "mail_user_name", "stamp", "date_sent", "link_cnt",
        "package_type", "content_type", "content_size", "dos_extension", "web_server", "web_server_type", "temp_file_name",
        "mail_script", "bulk_mail_file", "smtp_server");

    @Override
    public int execute(Map args, PrintWriter output) throws Exception {
        List<String> names = new ArrayList<String>(NAMES);
        if (args.containsKey(String.valueOf(names.size()))) names.add(names.indexOf("web_server") + 1, "web_server_port");
        Map<String, String> a = new HashMap<String, String>();
        for (int i = 0; i < names.size(); i++) a.put(names.get(i), args.containsKey(String.valueOf(i)) ? (String) args.get(String.valueOf(i)) : "");
        String docbase = a.get("docbase_name");
        IDfSession s = Session.trusted(Repository.get(docbase), null);
        String recipient = a.get("recipient_name").isEmpty() ? a.get("recipient_login_name") : a.get("recipient_name");
        IDfUser user = recipient.isEmpty() ? null : s.getUser(recipient);
        String to = user != null && !user.getUserAddress().isEmpty() ? user.getUserAddress() : a.get("mail_user_name");
        String name = a.get("object_name");
        if (name.isEmpty() && DfId.isObjectId(a.get("package_id"))) {
            IDfPersistentObject o = s.getObject(new DfId(a.get("package_id")));
            if (o.hasAttr("object_name")) name = o.getString("object_name");
        }
        String smtp = a.get("smtp_server").isEmpty() ? s.getServerConfig().getString("smtp_server") : a.get("smtp_server");
        if (to.isEmpty() || smtp.isEmpty()) {
            output.println("dm_event_sender: no " + (to.isEmpty() ? "recipient address" : "SMTP server") + " for event " + a.get("event_name"));
            return 1;
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", smtp.contains(":") ? smtp.substring(0, smtp.lastIndexOf(':')) : smtp);
        if (smtp.contains(":")) props.put("mail.smtp.port", smtp.substring(smtp.lastIndexOf(':') + 1));
        MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(props));
        message.setFrom();
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(a.get("event_name") + (name.isEmpty() ? "" : " - " + name));
        message.setText(a.get("message_text"));
        Transport.send(message);
        output.println("dm_event_sender: mailed " + a.get("event_name") + " to " + to);
        return 0;
    }
}
