/*
 * Holds an immutable bit mask and converts it between its integer form and a comma list of permit
 * names. The index in NAMES is the bit number, and the has methods each test one bit.
 */
package com.emc.common.dctm.objects;

/**
 * A set of extended permits, as the bits of an ACL entry's r_accessor_xpermit (bit n for the
 * n-th of EXECUTE_PROC, CHANGE_LOCATION, CHANGE_STATE, CHANGE_PERMIT, CHANGE_OWNER,
 * DELETE_OBJECT, CHANGE_FOLDER_LINKS) or as these names separated by commas.
 */
public class DfAclXPermit {
    /**
     * The order here fixes the bits, so moving a name changes which permit each stored value
     * stands for.
     */
    private static final String[] NAMES = { "EXECUTE_PROC", "CHANGE_LOCATION", "CHANGE_STATE", "CHANGE_PERMIT", "CHANGE_OWNER", "DELETE_OBJECT",
            "CHANGE_FOLDER_LINKS" };

    private final int m_value;

    public DfAclXPermit(int value) {
        m_value = value;
    }

    public DfAclXPermit(DfAclXPermit xPermit) {
        // A null source gives the empty set, 0.
        m_value = xPermit == null ? 0 : xPermit.m_value;
    }

    public DfAclXPermit(String names) {
        int value = 0;
        if (names != null) {
            for (String name : names.split(",")) {
                for (int i = 0; i < NAMES.length; i++) {
                    // Names match after trimming and regardless of case, and unknown names are
                    // ignored: " execute_proc,DELETE_OBJECT" gives 1 | 32 = 33.
                    if (NAMES[i].equalsIgnoreCase(name.trim())) value |= 1 << i;
                }
            }
        }
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    public String getNames() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            // Names come out in bit order without spaces, so 33 gives
            // "EXECUTE_PROC,DELETE_OBJECT". Bits above 6 stay in getValue but are never named.
            if (has(i)) result.append(result.length() != 0 ? "," : "").append(NAMES[i]);
        }
        return result.toString();
    }

    private boolean has(int bit) {
        return (m_value & (1 << bit)) != 0;
    }

    public boolean hasExecuteProc() {
        return has(0);
    }

    public boolean hasChangeLocation() {
        return has(1);
    }

    public boolean hasChangeState() {
        return has(2);
    }

    public boolean hasChangePermit() {
        return has(3);
    }

    public boolean hasChangeOwner() {
        return has(4);
    }

    public boolean hasDeleteObject() {
        return has(5);
    }

    public boolean hasChangeFolderLinks() {
        return has(6);
    }
}
