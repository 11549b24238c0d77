package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repotools.commands.remote.RemoteRepositoryCommand;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUserCommand extends RemoteRepositoryCommand {
    
    private String COMMA = ","; //$NON-NLS-1$
    
    private String ESCAPED_COMMA = "\\,"; //$NON-NLS-1$

    private static final List<String> DEFAULT_USERS = new ArrayList<String>(3);

    private static final List<String> DEFAULT_USER_ITEMID = new ArrayList<String>(1);

    static {
        DEFAULT_USERS.add("ADMIN"); //$NON-NLS-1$
        DEFAULT_USERS.add("GUEST"); //$NON-NLS-1$

        DEFAULT_USER_ITEMID.add("_YNh4MOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$
    }

    protected final boolean isDefaultUser(final String userId, final UUID itemId) {
        if (itemId != null && DEFAULT_USER_ITEMID.contains(itemId.getUuidValue())) {
            return true;
        }
        // fall back to the user id checks
        return isDefaultUser(userId);
    }

    /**
     * Checks the user id only; prefer isDefaultUser(String, UUID), which also checks known item ids.
     * 
     * @param userId
     * @return true if user id matches known users who are reserved
     */
    @Deprecated
    protected final boolean isDefaultUser(final String userId) {
        final boolean isDefaultUser = DEFAULT_USERS.contains(userId);
        return isDefaultUser;
    }
    
    protected String escapeString(String value) {
        String escaped = value.replace(COMMA, ESCAPED_COMMA);
        return escaped;
    }
    
    protected String unescapeString(String escaped) {
        String value = escaped.replace(ESCAPED_COMMA, COMMA);
        return value;
    }
}
