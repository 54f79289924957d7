// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.dto;

/**
 * Stand-in for the data-permission client's rule category: SQL rules carry a SQL where-clause.
 */
public enum Category {
    SQL
}
