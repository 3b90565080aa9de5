/*
 * Drives lifecycle transitions through D2LifecycleManager for documents that jdoe owns. setUp
 * builds a repository with a user, a document set covering all dm_document objects and a matrix
 * switch that maps it to the Doc LC config, whose XML is the LC constant. Each test creates its
 * own Draft document and then checks conditions (testChangeStateConditions) or applies a
 * transition (applyByMethod) and refetches to read the result.
 */
package com.emc.d2.api.config.modules.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LifecycleJobsTest {
    /**
     * From the entry state Draft there are four transitions. Approved needs a non-empty title and
     * sets status and subject. Rejected needs membership of group reviewers. Broken's action calls
     * a method that does not exist. Cleared resets keywords without giving a value.
     */
    static final String LC = "<lc><s name=\"Draft\" entry=\"true\"><next_states><n name=\"Approved\" type=\"promote\"><transition_conditions>"
            + "<attribute name=\"title\" compare=\"not_eq\" value=\"\" message_failed_en=\"Title required\"/></transition_conditions></n>"
            + "<n name=\"Rejected\" type=\"demote\"><transition_conditions><group name=\"reviewers\" message_failed_en=\"Reviewers only\"/></transition_conditions></n>"
            + "<n name=\"Broken\" type=\"break\"/><n name=\"Cleared\" type=\"promote\"/></next_states><actions/></s>"
            + "<s name=\"Cleared\"><actions><setproperties><repeating name=\"keywords\" mode=\"reset\"/></setproperties></actions></s>"
            + "<s name=\"Rejected\"><actions/></s><s name=\"Broken\"><actions><applymethod name=\"NoSuchMethod\"/></actions></s>"
            + "<s name=\"Approved\"><actions><set name=\"a_status\" value=\"Approved\"/><set name=\"subject\" value=\"Approved by $USER\"/></actions></s></lc>";

    static IDfSession admin;
    static IDfSession jdoe;

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestRepository.newRepository();
        D2Session.initTBO(admin);
        // jdoe must exist before the login at the end of setUp.
        TestRepository.dql(admin, "create dm_user object set user_name = 'jdoe', user_login_name = 'jdoe', user_password = 'pw'");
        TestRepository.dql(admin, "create d2_documentset object set object_name = 'AllDocs', append dql_from = 'dm_document'");
        // The switch maps the AllDocs set to Doc LC, so every dm_document resolves to this
        // lifecycle.
        TestRepository.dql(admin, "create d2_documentset_switch object set object_name = 'd2_lifecycle_config', append documentset_name = 'AllDocs', append config_name = 'Doc LC'");
        D2LifecycleConfig config = (D2LifecycleConfig) admin.newObject("d2_lifecycle_config");
        config.setObjectName("Doc LC");
        config.setXmlContent(LC);
        config.save();
        jdoe = TestRepository.login(admin.getDocbaseName(), "jdoe", "pw");
    }

    static IDfSysObject doc(String name, String title) throws Exception {
        // Documents are created in jdoe's session, so transitions and $USER run as jdoe.
        IDfSysObject doc = (IDfSysObject) jdoe.newObject("dm_document");
        doc.setObjectName(name);
        doc.setTitle(title);
        // a_status is set to Draft so that the document starts at the lifecycle's entry state.
        doc.setString("a_status", "Draft");
        doc.save();
        return doc;
    }

    @Test
    void changeStateThroughTheApi() throws Exception {
        IDfSysObject doc1 = doc("doc1", "Plan");
        // The modify date is pushed back to 2020 so the test can check that the transition keeps
        // it; the assertion below expects year 2020.
        TestRepository.dql(admin, "update dm_document objects set r_modify_date = date('01/01/2020', 'mm/dd/yyyy') where r_object_id = '" + doc1.getObjectId() + "'");
        doc1.fetch(null);
        D2LifecycleManager m = new D2LifecycleManager(doc1);
        assertTrue(m.testChangeStateConditions(doc1, "promote", "Approved", null, false).isSuccess());
        // The map supplies extra property values, here setting keywords to ok.
        ID2LifecycleReturn r = m.applyByMethod(doc1, "Approved", "promote", null, Map.of("keywords", "ok"));
        assertTrue(r.isSuccess(), r.getError());
        doc1.fetch(null);
        assertEquals("Approved", doc1.getString("a_status"));
        // $USER in the Approved action resolves to jdoe.
        assertEquals("Approved by jdoe", doc1.getSubject());
        assertEquals("ok", doc1.getAllRepeatingStrings("keywords", ","));
        assertEquals("jdoe", doc1.getString("r_modifier"));
        assertEquals(2020, doc1.getModifyDate().getYear());

        IDfSysObject doc2 = doc("doc2", "");
        // An empty title fails the not_eq condition, and the error is that condition's failure
        // message.
        ID2LifecycleReturn t = new D2LifecycleManager(doc2).testChangeStateConditions(doc2, "promote", "Approved", null, false);
        assertTrue(t.isFailed());
        assertEquals("Title required", t.getError());
    }

    @Test
    void failuresAndGroupCondition() throws Exception {
        IDfSysObject doc5 = doc("doc5", "Plan");
        D2LifecycleManager m = new D2LifecycleManager(doc5);
        // The Broken state's action names a missing method, so the call fails with that message
        // and the status stays Draft.
        ID2LifecycleReturn r = m.applyByMethod(doc5, "Broken", "break", null, null);
        assertEquals("Method not found :NoSuchMethod", r.getError());
        doc5.fetch(null);
        assertEquals("Draft", doc5.getString("a_status"));
        // The reviewers group does not exist yet, so the condition fails; once the group holds
        // jdoe, the same check passes.
        assertTrue(m.testChangeStateConditions(doc5, "demote", "Rejected", null, false).isFailed());
        TestRepository.dql(admin, "create dm_group object set group_name = 'reviewers', append users_names = 'jdoe'");
        assertTrue(m.testChangeStateConditions(doc5, "demote", "Rejected", null, false).isSuccess());

        // A separate repository without the change-state method shows that applyByMethod reports
        // it missing instead of running the transition.
        IDfSession other = TestRepository.newRepository();
        TestRepository.dql(other, "delete dm_method objects where object_name = 'D2LifecycleChangeStateMethod'");
        IDfSysObject doc = (IDfSysObject) other.newObject("dm_document");
        doc.save();
        assertEquals("Method not found :D2LifecycleChangeStateMethod",
                new D2LifecycleManager(doc).applyByMethod(doc, "Approved", "promote", null, null).getError());
    }

    @Test
    void setPropertiesResetsWithoutValue() throws Exception {
        IDfSysObject doc7 = doc("doc7", "Plan");
        // A stored keyword is needed so that the reset on Cleared visibly empties the attribute.
        doc7.appendString("keywords", "old");
        doc7.save();
        ID2LifecycleReturn r = new D2LifecycleManager(doc7).applyByMethod(doc7, "Cleared", "promote", null, null);
        assertTrue(r.isSuccess(), r.getError());
        doc7.fetch(null);
        assertEquals(0, doc7.getValueCount("keywords"));
    }
}
