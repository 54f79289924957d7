// Stand-in for the tenant user-center client's view types (com.calnelor.domain.user.view), which no registry serves.
package com.calnelor.domain.user.view;

/**
 * Stand-in for the user center's extra-info dimensions. A request asks for several of them as a
 * bit mask where bit i stands for the constant with ordinal i.
 */
public enum ExtraInfo {
    companies,
    currentOrgs
}
