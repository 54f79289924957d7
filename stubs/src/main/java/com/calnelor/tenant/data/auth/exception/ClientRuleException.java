// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.exception;

/**
 * Stand-in for the data-permission client's failure to fetch rules; the cause tells why (an
 * IOException for a transport failure).
 */
public class ClientRuleException extends RuntimeException {

    public ClientRuleException(String message) {
        super(message);
    }

    public ClientRuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
