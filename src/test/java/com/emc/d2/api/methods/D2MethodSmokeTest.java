package com.emc.d2.api.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.documentum.fc.client.IDfSession;
import com.emc.d2.api.TestRepository;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class D2MethodSmokeTest {
    @Test
    void createGroupThroughTheRunner() throws Exception {
        IDfSession session = TestRepository.newRepository();
        Map<String, Object> args = new HashMap<>();
        args.put("-group_name", "grp_a");
        args.put("-description", "Group A");
        D2Method.main(session, D2CreateGroupMethod.class, args);
        assertEquals("Group A", TestRepository.dql(session, "select description from dm_group where group_name = 'grp_a'"));
    }
}
