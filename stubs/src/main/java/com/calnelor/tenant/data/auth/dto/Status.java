// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.dto;

/**
 * Stand-in for the data-permission client's rule status; only VALID rules apply.
 */
public enum Status {
    VALID,
    INVALID
}
